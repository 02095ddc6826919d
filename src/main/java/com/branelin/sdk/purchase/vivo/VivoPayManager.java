/*
 * Singleton entry point for VIVO. startPayment launches VivoPayActivity for a purchase, and
 * startInitPayment launches it with no pay info, only to re-validate a stored receipt.
 */
package com.branelin.sdk.purchase.vivo;

import android.content.Context;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.purchase.func.BranelinPayInfo;

public class VivoPayManager {
    private VivoPayManager() {
    }

    public static VivoPayManager getInstance() {
        return Instance.instance;
    }

    public void startPayment(Context context, BranelinPayInfo payInfo, OnVivoPayResultListener l) {
        VivoPayActivity.start(context, payInfo, false,l );
    }

    public void startInitPayment(Context context, OnVivoPayResultListener listener) {
        VivoPayActivity.start(context, null,true, listener);
    }

    /**
     * Read by VivoNativePayment as the VivoPayInfo uid; callers set it before a payment, and it
     * defaults to empty.
     */
    public static String uid = "";
    public interface OnVivoPayResultListener
    {
        /**
         * 票据验证成功
         */
        void onValidateSuccess();

        /**
         * 票据验证失败
         */
        void onValidateFailure();

        /**
         * 支付未成功
         */
        void onPayFailure();


        /**
         * Called only when fetching payment parameters fails, with the backend error.
         */
        void onParamsFailure(BranelinSDKError branelinSDKError);
    }

    public static class Instance {
        static VivoPayManager instance = new VivoPayManager();
    }

}
