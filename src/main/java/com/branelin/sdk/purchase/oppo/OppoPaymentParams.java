/*
 * Reads OPPO's payment params from the SDK server's JSON result; the superclass reads the shared
 * fields, and this class adds the notify address.
 */
package com.branelin.sdk.purchase.oppo;

import com.branelin.sdk.purchase.BranelinSDKPaymentParams;

import org.json.JSONObject;

import lombok.Getter;

/**
 * OPPO's payment params: the payment id (the OPPO order) and the server's notify address.
 */
@Getter
public class OppoPaymentParams extends BranelinSDKPaymentParams {
    private final String callbackUrl;

    public OppoPaymentParams(JSONObject result) {
        super(result);
        // optString gives an empty string, not null, when callback_url is absent.
        callbackUrl = result.optString("callback_url");
    }
}
