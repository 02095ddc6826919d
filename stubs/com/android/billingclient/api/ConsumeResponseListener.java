// Plain stand-in for Google Play Billing (not served here): only the members the SDK calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
