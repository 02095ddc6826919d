/*
 * Wraps a Google sign-in account, which may be null, as an additional login account of the Google
 * Play Games type. The token and the JSON form both carry the account's ID token. Each accessor
 * returns null while no account is held.
 */
package com.branelin.sdk.login.google;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.branelin.sdk.login.BaseAdditionAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccount extends BaseAdditionAccount {

    GoogleSignInAccount signInAccount = null;

    public GoogleAccount(GoogleSignInAccount signInAccount) {
        this.signInAccount = signInAccount;
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.googlePlayGame;
    }

    @Override
    public Object getToken() {
        return getIdToken();
    }


    @Override
    public JSONObject toJson() {

        if (signInAccount != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("id_token", signInAccount.getIdToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        return null;
    }

    @Override
    public String getAccountId() {
        if (signInAccount != null) {
            return signInAccount.getId();
        }
        return null;
    }

    @Override
    public String getAuthType() {
        return "GOOGLE_PLAY_GAMES_AUTH";
    }


    public String getIdToken() {
        if (signInAccount != null) {
            return signInAccount.getIdToken();
        }
        return null;
    }
    public GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }

}
