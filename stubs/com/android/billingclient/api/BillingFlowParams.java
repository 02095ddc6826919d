// Plain stand-in for Google Play Billing (not served here): only the members the SDK calls.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;
    String profileId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            params.profileId = profileId;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
