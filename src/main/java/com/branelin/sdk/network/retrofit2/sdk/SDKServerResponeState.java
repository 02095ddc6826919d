/*
 * Holds the server's status code and message and writes them out as a JSON object, used for
 * logging and for nesting in SDKServerRespone's toString.
 */
package com.branelin.sdk.network.retrofit2.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKServerResponeState {
    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * -1 marks a state whose code was never set, which SDKRetrofitHelper.isSuccess treats as
     * failure since only 0 counts.
     */
    int code = -1;
    String msg = "";
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
