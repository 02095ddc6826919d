/*
 * Parses one catalog entry from the server's JSON; PaymentListManager sends its item id and its
 * type, as an int, with each new order.
 */
package com.branelin.sdk.purchase;

import com.base.IPublic;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.Getter;

/**
 * One catalog item. type "1" is a subscription, "0" a consumable; price is in the currency's smallest unit.
 */
@Getter
public class BranelinSDKPaymentItemDetails implements IPublic {
    private final String itemID;
    private final String type;
    private final String displayName;
    private final long price;
    private final String currency;

    public BranelinSDKPaymentItemDetails(JSONObject json) throws JSONException {
        // item_id and type are required and throw JSONException when absent; the other keys fall
        // back to an empty string or 0.
        itemID = json.getString("item_id");
        type = json.getString("type");
        displayName = json.optString("display_name");
        price = json.optLong("price");
        currency = json.optString("currency");
    }
}
