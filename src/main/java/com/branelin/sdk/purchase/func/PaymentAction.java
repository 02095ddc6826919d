/*
 * Lets a host activity forward its lifecycle to a store-specific payment object, which reports
 * back through PaymentUIAction when it is done.
 */
package com.branelin.sdk.purchase.func;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * One store payment, run by its host activity's lifecycle.
 */
public interface PaymentAction {
    void onActivityCreate(Activity activity, Bundle savedInstanceState);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onActivityDestroy(Activity activity);

    /**
     * Starts the store step; GoogleNativePayment calls it itself once its billing setup succeeds.
     */
    void onPaymentParamsFetch();

    /**
     * The host: told once when the payment is over.
     */
    interface PaymentUIAction {
        void onPaymentFinish();
    }
}
