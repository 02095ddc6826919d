/*
 * Starts an OPPO payment by handing the order info and the caller's listener to OppoPayActivity,
 * through one shared instance from getInstance. The listener defined here is how that activity
 * reports success, a failure with an error, or a launch failure or timeout.
 */
package com.branelin.sdk.purchase.oppo;

import android.content.Context;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.purchase.func.BranelinPayInfo;

public class OppoPayManager {
    private static final OppoPayManager instance = new OppoPayManager();

    private OppoPayManager() {
    }

    public static OppoPayManager getInstance() {
        return instance;
    }

    public void startPayment(Context context, BranelinPayInfo payInfo, OnOppoPayResultListener listener) {
        OppoPayActivity.start(context, payInfo, listener);
    }

    public interface OnOppoPayResultListener {
        /**
         * OPPO took the payment; the server hears of it from OPPO.
         */
        void onPaySuccess();

        void onPayFailed(BranelinSDKError error);

        void onLaunchFailOrOvertime();

        /**
         * OPPO reported the payment not made (cancelled or failed): the outcome is left to the order polling.
         */
        default void onPayFailure() {
            // Unless an implementer overrides this, a payment OPPO reports as not made takes the
            // same path as a launch failure or timeout.
            onLaunchFailOrOvertime();
        }
    }
}
