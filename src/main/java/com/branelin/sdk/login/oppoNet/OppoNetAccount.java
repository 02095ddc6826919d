/*
 * Holds the token and ssoid returned by the OPPO game-center login and exposes them through the
 * shared account interface. The token serves as both the generic token and the auth token, and the
 * ssoid is the account id. toJson packs both into a payload, but only when a token is present.
 */
package com.branelin.sdk.login.oppoNet;

import com.base.util.LogUtil;
import com.branelin.sdk.login.BaseAdditionAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class OppoNetAccount extends BaseAdditionAccount {
    String token, ssoid;

    public OppoNetAccount(String token, String ssoid) {
        this.token = token;
        this.ssoid = ssoid;
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.oppoNet;
    }

    @Override
    public Object getToken() {
        return getAuthToken();
    }

    @Override
    public JSONObject toJson() {
        // A null or empty token yields null instead of a payload, so callers must check for null.
        if (token != null && token.length() > 0) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("token", token);
                jobj.put("ssoid", ssoid);
                LogUtil.e("oppo：" + ssoid);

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
        return ssoid;
    }

    @Override
    public String getAuthType() {
        return "OPPO_NET_AUTH";
    }


    public String getAuthToken() {
        return token;
    }
}
