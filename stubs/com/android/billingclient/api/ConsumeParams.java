// Plain stand-in for Google Play Billing (not served here): only the members the SDK calls.
package com.android.billingclient.api;

public class ConsumeParams {
    String token;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String token) {
            params.token = token;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
