// Plain stand-in for Google Play Billing (not served here): only the members the SDK calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The store connects and knows every product; a purchase answers USER_CANCELED (not made) unless a test sets
 * {@link #paid}. Paid in-app purchases stay owned ({@link #owned}) until consumed, subscriptions
 * ({@link #ownedSubscriptions}) for good.
 */
public class BillingClient {
    public static boolean paid;
    public static final List<Purchase> owned = new ArrayList<>();
    public static final List<Purchase> ownedSubscriptions = new ArrayList<>();
    private static int count;
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Calls back at once on the calling thread with OK, where the real client connects to Play
        // asynchronously.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku, params.type));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown, and the listener is called before this returns.
        if (!paid) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return new BillingResult(BillingResponseCode.OK);
        }
        String token = "token-" + (++count);
        try {
            Purchase purchase = new Purchase(new JSONObject().put("orderId", "GPA." + count)
                    .put("productId", params.skuDetails.sku).put("purchaseToken", token)
                    .put("obfuscatedProfileId", params.profileId).put("purchaseState", 0).toString(), "sig-" + token);
            (SkuType.INAPP.equals(params.skuDetails.type) ? owned : ownedSubscriptions).add(purchase);
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK),
                new ArrayList<>(SkuType.INAPP.equals(skuType) ? owned : ownedSubscriptions));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        // Answers OK even for a token that is not owned, where Play reports ITEM_NOT_OWNED.
        owned.removeIf(p -> p.getPurchaseToken().equals(params.token));
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.token);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener and without enablePendingPurchases, where the real builder
         * requires both before build().
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
