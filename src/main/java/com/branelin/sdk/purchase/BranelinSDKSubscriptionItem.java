/*
 * Parses one subscription order from the server's JSON, with its validity window and its state
 * kept as plain numbers.
 */
package com.branelin.sdk.purchase;

import com.base.IPublic;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.Getter;

/**
 * A subscription order: valid from validTime to invalidTime (seconds); state 1 active, 0 ended.
 */
@Getter
public class BranelinSDKSubscriptionItem implements IPublic {
    private final String sdkOrderID;
    private final String itemID;
    private final long validTime;
    private final long invalidTime;
    private final int state;

    public BranelinSDKSubscriptionItem(JSONObject json) throws JSONException {
        // Every key is required, so a single missing key throws JSONException and the item is not
        // built.
        sdkOrderID = json.getString("sdk_order_id");
        itemID = json.getString("item_id");
        validTime = json.getLong("valid_time");
        invalidTime = json.getLong("invalid_time");
        state = json.getInt("state");
    }
}
