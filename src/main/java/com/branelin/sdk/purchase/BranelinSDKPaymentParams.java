/*
 * Reads the server's payment-params reply; AliPayManager takes order_info from params and
 * validates the trade against paymentId.
 */
package com.branelin.sdk.purchase;

import org.json.JSONObject;

import lombok.Getter;

/**
 * The server's params for one payment: its payment id and the store's own params ("params"), if any.
 */
@Getter
public class BranelinSDKPaymentParams {
    private final String paymentId;
    private final JSONObject params;

    public BranelinSDKPaymentParams(JSONObject result) {
        // Never throws: a missing payment_id gives an empty string, and a missing or non-object
        // params gives null.
        paymentId = result.optString("payment_id");
        params = result.optJSONObject("params");
    }
}
