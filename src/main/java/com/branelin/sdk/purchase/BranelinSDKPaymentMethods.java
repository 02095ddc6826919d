/*
 * Parses one payment method returned for a new order; PaymentListManager shows its type as a label
 * and hands the chosen method back to the caller.
 */
package com.branelin.sdk.purchase;

import com.base.IPublic;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.Getter;

/**
 * One way to pay for a game order: the store type, the store's item id (if it differs), the payload the server
 * wants back with the payment params, and the price in the currency's smallest unit.
 */
@Getter
public class BranelinSDKPaymentMethods implements IPublic {
    private final String type;
    private final String storeItemId;
    private final String payload;
    private final long price;
    private final String currency;

    public BranelinSDKPaymentMethods(JSONObject json) throws JSONException {
        // Only type is required; a missing store_item_id or payload becomes an empty string, and a
        // missing price becomes 0.
        type = json.getString("type");
        storeItemId = json.optString("store_item_id");
        payload = json.optString("payload");
        price = json.optLong("price");
        currency = json.optString("currency");
    }
}
