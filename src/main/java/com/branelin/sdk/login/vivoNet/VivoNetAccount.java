/*
 * Holds the vivo authToken and openId returned by the union SDK login. openId is the account id,
 * and authToken is both the generic and the auth token. toJson pairs the token with an appId
 * shared by the whole class.
 */
package com.branelin.sdk.login.vivoNet;

import com.branelin.sdk.login.BaseAdditionAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class VivoNetAccount extends BaseAdditionAccount {
    String authToken, openId;

    public VivoNetAccount(String authToken, String openId) {
        this.authToken = authToken;
        this.openId = openId;
    }

    /**
     * Shared by all instances and set by the login task from config, so toJson reports whichever
     * appId was set last, and the empty default until then.
     */
    static String appId = "";

    public static void setAppId(String appId) {
        VivoNetAccount.appId = appId;
    }

    public static String getAppId() {
        return appId;
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.vivoNet;
    }

    @Override
    public Object getToken() {
        return getAuthToken();
    }

    @Override
    public JSONObject toJson() {
        // A null or empty authToken gives null rather than a payload.
        if (authToken != null && authToken.length() > 0) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("authtoken", authToken);
                jobj.put("appId", appId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jobj;
        } else {
            return null;
        }
    }

    @Override
    public String getAccountId() {
        return openId;
    }

    @Override
    public String getAuthType() {
        return "VIVO_NET_AUTH";
    }


    public String getAuthToken() {
        return authToken;
    }
}
