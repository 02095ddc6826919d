/*
 * Holds a parsed server reply, a state object and the data payload as raw JSON text, with toString
 * rendering both back as a JSON object.
 */
package com.branelin.sdk.network.retrofit2.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKServerRespone {
    public SDKServerResponeState getState() {
        return state;
    }

    public void setState(SDKServerResponeState state) {
        this.state = state;
    }

    public void setData(String data) {
        this.data = data;
    }
    public String getData(){
        return data;
    }

    SDKServerResponeState state;
    /**
     * Defaults to the empty string so a reply without "data" never yields null.
     */
    String data = "";

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json's put removes the key for a null value, so a missing state leaves "state"
            // out of the output.
            jsonObject.put("state", state == null ? null : state.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
