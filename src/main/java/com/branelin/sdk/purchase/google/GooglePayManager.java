/*
 * Entry point for Google purchases. It is a singleton that hands purchases and subscription
 * restore to GooglePayActivity, or runs a GoogleNativePayment directly on the caller's own
 * Activity. Results come back through the two listener interfaces declared here.
 */
package com.branelin.sdk.purchase.google;

import android.app.Activity;
import android.content.Context;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.purchase.func.PaymentAction;
import com.branelin.sdk.purchase.func.BranelinPayInfo;

public class GooglePayManager {

    public static final int CODE_100 = 100;
    public static final int CODE_101 = 101;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;
    public static final int CODE_105 = 105;
    public static final int CODE_106 = 106;
    public static final int CODE_107 = 107;

    private GooglePayManager() {

    }

    public static GooglePayManager getInstance() {
        return Instance.instance;
    }

    public void startPayment(Context context, BranelinPayInfo payInfo, boolean isSubscription, OnGooglePayResultListener listener) {
        GooglePayActivity.start(context, payInfo, isSubscription, false, listener);
    }

    private GoogleNativePayment nativePayment;

    /**
     * The context must be an Activity, because both the create call and the finish callback cast
     * it. The callback reads the nativePayment field only when it fires, so a second call before
     * the first payment finishes replaces the instance that callback will destroy.
     */
    public void startNativePayment(final Context context, OnGooglePayResultListener listener) {
        nativePayment = new GoogleNativePayment(null, true, new PaymentAction.PaymentUIAction() {
            @Override
            public void onPaymentFinish() {
                nativePayment.onActivityDestroy((Activity) context);
            }
        }, true, listener);
        nativePayment.onActivityCreate((Activity) context, null);
    }

    public void restoreSubscriptions(Context context, OnRestoreSubsResultListener listener) {
        GooglePayActivity.startRestoreSubscriptions(context, listener);
    }

    public interface OnGooglePayResultListener {

        void onPayError(int code, BranelinSDKError error);

        void onPayResult(int successCode);
    }

    public interface OnRestoreSubsResultListener {

        void onRestoreError(BranelinSDKError error);

        void onRestoreSuccess();
    }

    /**
     * Holder idiom: the JVM runs this static initializer the first time getInstance reads the
     * field. Class initialization is thread-safe, so exactly one manager is built.
     */
    public static class Instance {
        static GooglePayManager instance = new GooglePayManager();
    }
}
