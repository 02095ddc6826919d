/*
 * Parses one paid consumable order from the server's JSON, linking the SDK's order id to the item
 * and to the game's own order id.
 */
package com.branelin.sdk.purchase;

import com.base.IPublic;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.Getter;

/**
 * A paid consumable order. consumeState 0: not yet consumed by the game.
 */
@Getter
public class BranelinSDKPurchasedItem implements IPublic {
    private final String sdkOrderID;
    private final String itemID;
    private final String cpOrderID;
    private final int consumeState;

    public BranelinSDKPurchasedItem(JSONObject json) throws JSONException {
        sdkOrderID = json.getString("sdk_order_id");
        itemID = json.getString("item_id");
        // Only cp_order_id is optional and becomes an empty string; any other missing key throws
        // JSONException.
        cpOrderID = json.optString("cp_order_id");
        consumeState = json.getInt("consume_state");
    }
}
