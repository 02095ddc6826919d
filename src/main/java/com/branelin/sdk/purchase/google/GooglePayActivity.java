/*
 * Shows a title-less loading screen that builds a GoogleNativePayment from the Intent extras and
 * forwards create and destroy to it. The payment calls onPaymentFinish when its last step is done.
 * That call clears both static listeners and closes the screen.
 */
package com.branelin.sdk.purchase.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.base.util.ThreadUtil;
import com.branelin.sdk.R;
import com.branelin.sdk.purchase.func.BranelinPayInfo;
import com.branelin.sdk.purchase.func.PaymentAction;

/**
 * Host activity for one Google Play payment or a subscription restore. The listeners go through static fields
 * because an Intent cannot carry them.
 */
public class GooglePayActivity extends Activity implements PaymentAction.PaymentUIAction {
    private static GooglePayManager.OnGooglePayResultListener listener;
    private static GooglePayManager.OnRestoreSubsResultListener restoreListener;
    private GoogleNativePayment nativePayment;

    public static void start(Context context, BranelinPayInfo payInfo, boolean isSubscription, boolean restore,
                             GooglePayManager.OnGooglePayResultListener l) {
        listener = l;
        Intent intent = new Intent(context, GooglePayActivity.class);
        // NEW_TASK lets start be called with a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("payInfo", payInfo);
        intent.putExtra("isSubscription", isSubscription);
        intent.putExtra("restore", restore);
        context.startActivity(intent);
    }

    /**
     * Re-validates the player's owned purchases on the SDK server.
     */
    public static void startRestoreSubscriptions(Context context, GooglePayManager.OnRestoreSubsResultListener l) {
        restoreListener = l;
        // Restore passes a null payInfo and a null payment listener, which clears any payment
        // listener left in the static field; GoogleNativePayment checks listener for null before
        // each call.
        start(context, null, true, true, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.branelin_activity_loading_view);
        Intent intent = getIntent();
        boolean restore = intent.getBooleanExtra("restore", false);
        // payInfo may be null here, and the owned-purchase pass never reads it.
        nativePayment = new GoogleNativePayment(intent.getParcelableExtra("payInfo"),
                intent.getBooleanExtra("isSubscription", false), this, restore, listener);
        if (restore) {
            // Only a restore gets restoreListener, so a payment never reports a restore outcome.
            nativePayment.restoreListener = restoreListener;
        }
        nativePayment.onActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        nativePayment.onActivityDestroy(this);
    }

    @Override
    public void onPaymentFinish() {
        listener = null;
        restoreListener = null;
        // step can run on billing or server callback threads, so finish is posted to the main
        // thread.
        ThreadUtil.runOnMainThread(this::finish);
    }
}
