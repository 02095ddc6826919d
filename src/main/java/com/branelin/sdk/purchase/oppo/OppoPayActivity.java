/*
 * Loading screen that hosts an OPPO purchase. start stashes the result listener in a static field
 * and launches the activity with the pay info. onCreate builds an OppoNativePayment around them
 * and forwards each lifecycle event to it. When done, the payment calls onPaymentFinish, which
 * clears the listener and closes the screen.
 */
package com.branelin.sdk.purchase.oppo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.sdk.R;
import com.branelin.sdk.purchase.func.PaymentAction;
import com.branelin.sdk.purchase.func.BranelinPayInfo;

public class OppoPayActivity extends Activity implements PaymentAction.PaymentUIAction {

    private PaymentAction nativePayment;
    private static OppoPayManager.OnOppoPayResultListener listener;

    /**
     * Listeners cannot travel in an Intent, so the listener waits in a static field until onCreate
     * reads it. NEW_TASK lets callers start this from a non-Activity context.
     */
    public static void start(Context context, BranelinPayInfo payInfo, OppoPayManager.OnOppoPayResultListener l) {
        listener = l;
        Intent intent = new Intent(context, OppoPayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("payInfo", payInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.branelin_activity_loading_view);
        Intent intent = getIntent();
        if (intent != null) {
            BranelinPayInfo payInfo = intent.getParcelableExtra("payInfo");
            // The static listener is copied into the payment here, so clearing the static field
            // later does not cut off the payment's callbacks.
            nativePayment = new OppoNativePayment(payInfo, this, listener);
            nativePayment.onActivityCreate(this, savedInstanceState);
            BranelinSDKEvents.logSDKInfo("OppoPayActivityCreated", new BranelinSDKModuleInfo("sdk", "purchase"));

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativePayment.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        nativePayment.onActivityPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        nativePayment.onActivityDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        nativePayment.onActivityResult(this,requestCode, resultCode, data);
    }

    @Override
    public void onPaymentFinish() {
        listener = null;
        finish();
    }
}
