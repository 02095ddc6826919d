/*
 * Runs one Google Play Billing session inside a host activity. onActivityCreate connects the
 * client, and a good setup either launches the purchase screen for payInfo or, when fromInit,
 * lists the owned in-app and subscription purchases. Results from the purchase screen reach
 * onPurchasesUpdated through the client's listener, and the SDK server checks each purchase before
 * any consume. The counter waiting tracks outstanding steps across billing and server callbacks;
 * the synchronized step ends the session by telling restoreListener, then uiAction.
 */
package com.branelin.sdk.purchase.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.task.CmdValidateGooglePayReceipt;
import com.branelin.sdk.purchase.func.BranelinPayInfo;
import com.branelin.sdk.purchase.func.PaymentAction;

import java.util.Collections;
import java.util.List;

/**
 * One Google Play payment, or (fromInit) a pass over the owned purchases. Each purchase is validated with the
 * SDK server, then consumed at the store if it is not a subscription. Results, as GooglePayManager codes: 100 store
 * not ready, 101 cancelled by the player, 102 item not found, 103 purchase screen not shown, 104 validation failed
 * (the purchase stays owned and is validated again on the next init), 105 validated, 106 pending at the store,
 * 107 store error.
 */
public class GoogleNativePayment implements PaymentAction, PurchasesUpdatedListener {
    private final BranelinPayInfo payInfo;
    private final boolean isSubscription;
    private final PaymentAction.PaymentUIAction uiAction;
    private final boolean fromInit;
    private final GooglePayManager.OnGooglePayResultListener listener;
    /**
     * Told the outcome of the owned-purchase pass: success when every purchase was validated.
     */
    GooglePayManager.OnRestoreSubsResultListener restoreListener;
    private BillingClient billingClient;
    private Activity activity;
    /**
     * Counts outstanding steps. A payment starts with its single store result; queryOwned resets
     * it to 2, one per query, and adds one per purchase it validates.
     */
    private int waiting = 1;
    /**
     * Latest error passed to step; it decides whether restoreListener hears success or error.
     */
    private BranelinSDKError lastError;

    public GoogleNativePayment(BranelinPayInfo payInfo, boolean isSubscription, PaymentAction.PaymentUIAction uiAction,
                               boolean fromInit, GooglePayManager.OnGooglePayResultListener listener) {
        this.payInfo = payInfo;
        this.isSubscription = isSubscription;
        this.uiAction = uiAction;
        this.fromInit = fromInit;
        this.listener = listener;
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        // setListener(this) routes purchase-screen results to onPurchasesUpdated;
        // enablePendingPurchases lets a purchase arrive as PENDING, which is reported as 106.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // A failed setup takes the single initial step, so even a restore finishes here
                // with code 100, because queryOwned has not yet raised the count.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    fail(GooglePayManager.CODE_100, result);
                } else if (fromInit) {
                    queryOwned();
                } else {
                    onPaymentParamsFetch();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPause(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Looks the item up at the store and shows the purchase screen; the sdk order id goes along as the
     * obfuscated profile id, so the server can tie the receipt to the order.
     */
    @Override
    public void onPaymentParamsFetch() {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(payInfo.getItemId()))
                .setType(isSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP).build(),
                (result, list) -> {
                    // An OK response with a null or empty list still fails as 102, and the error
                    // then carries the OK response code.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()) {
                        fail(GooglePayManager.CODE_102, result);
                        return;
                    }
                    SkuDetails details = list.get(0);
                    BillingResult launch = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                            .setSkuDetails(details).setObfuscatedProfileId(payInfo.getSdkOrderId()).build());
                    // A launched screen takes no step here; the single step comes later from
                    // onPurchasesUpdated.
                    if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        fail(GooglePayManager.CODE_103, launch);
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A null purchase list, even with OK, is handled as a store error: USER_CANCELED maps to
        // 101 and every other case to 107.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // A pending purchase is neither validated nor consumed; it is reported as 106 and
                // takes the step without an error.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    if (listener != null) {
                        listener.onPayResult(GooglePayManager.CODE_106);
                    }
                    step(null);
                } else {
                    // Only a consumable is consumed after validation; a subscription stays owned
                    // at the store.
                    validate(purchase, !isSubscription);
                }
            }
        } else {
            fail(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                    ? GooglePayManager.CODE_101 : GooglePayManager.CODE_107, result);
        }
    }

    private void queryOwned() {
        // Example: INAPP returns one purchased item and SUBS returns none. The count goes from 2
        // to 3 for the validation. Each query's step and the validation's step then bring it down
        // to 0, and only the last of them finishes.
        waiting = 2;
        for (final String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            billingClient.queryPurchasesAsync(type, (result, purchases) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Inside the lambda, this is the GoogleNativePayment itself, so this
                            // lock is the same monitor that step uses.
                            synchronized (this) {
                                waiting++;
                            }
                            // Purchases from the INAPP query are consumed after validation; SUBS
                            // purchases are not.
                            validate(purchase, BillingClient.SkuType.INAPP.equals(type));
                        }
                    }
                    // The query's own step comes after its increments, so the count cannot reach
                    // zero while validations it started are still out.
                    step(null);
                } else {
                    // A failed query records its error but still takes its step, so the other
                    // query and any validations can still finish the pass.
                    step(error(result));
                }
            });
        }
    }

    private void validate(final Purchase purchase, final boolean consume) {
        new CmdValidateGooglePayReceipt().validate(new CmdValidateGooglePayReceipt.ValidateGooglePayReceiptListener() {
            @Override
            public void onSuccess() {
                if (consume) {
                    // The consume result is not waited on: 105 and the step follow at once,
                    // whatever the store later answers.
                    billingClient.consumeAsync(ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) -> {
                    });
                }
                if (listener != null) {
                    listener.onPayResult(GooglePayManager.CODE_105);
                }
                step(null);
            }

            @Override
            public void onError(BranelinSDKError error) {
                if (listener != null) {
                    listener.onPayError(GooglePayManager.CODE_104, error);
                }
                // The error goes into lastError, so an init pass with any failed validation
                // reports a restore error.
                step(error);
            }
        }, purchase.getOriginalJson(), purchase.getSignature());
    }

    private void fail(int code, BillingResult result) {
        BranelinSDKError error = error(result);
        if (listener != null) {
            listener.onPayError(code, error);
        }
        step(error);
    }

    /**
     * Wraps a billing result as SDK error 10041, with reason "googlePayError " plus the debug
     * message and the billing response code as status code.
     */
    private static BranelinSDKError error(BillingResult result) {
        return BranelinSDKError.newBuilder(10041).setReason("googlePayError " + result.getDebugMessage())
                .setStatusCode(result.getResponseCode()).setDomain("SDKErrorDomainGooglePlay").build();
    }

    /**
     * One step of the payment (or of the owned-purchase pass) is over; the last one finishes.
     */
    private synchronized void step(BranelinSDKError error) {
        if (error != null) {
            lastError = error;
        }
        // Until the count reaches zero, only the error is recorded; for example, with waiting at 2
        // the first call just leaves 1.
        if (--waiting > 0) {
            return;
        }
        // restoreListener is set only for an init pass, so a plain payment just tells uiAction.
        if (restoreListener != null) {
            if (lastError == null) {
                restoreListener.onRestoreSuccess();
            } else {
                restoreListener.onRestoreError(lastError);
            }
        }
        uiAction.onPaymentFinish();
    }
}
