// Part of the SDK server stand-in: the login and link routes (account/login, account/link).
package com.branelin.stub;

import com.branelin.stub.SdkServerStub.Failure;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * account/login finds the game account by its linked account (type and id) or by the relogin token it was given,
 * or makes one (create_account 1), and answers it with a fresh session token and relogin token;
 * account/link adds a linked account to the account of the request's session.
 */
class LoginRoutes {
    static void register(SdkServerStub server) {
        final ServerStore store = server.store;
        server.route("account/login", request -> {
            JSONObject link = request.body.getJSONObject("link_account");
            JSONObject auth = link.optJSONObject("auth");
            String type = link.getString("type");
            String id = link.getString("id");
            JSONObject account;
            if (auth != null && "RELOGIN_AUTH".equals(auth.optString("method"))) {
                account = byRelogin(store, auth.getJSONObject("params").optString("relogin_token"));
                if (account == null) {
                    throw new Failure(5006, "relogin token unknown");
                }
            } else {
                account = byLink(store, type, id);
                if (account == null) {
                    if (request.body.optInt("create_account") != 1) {
                        throw new Failure(5005, "account not found");
                    }
                    account = new JSONObject().put("game_account_id", "ga-" + UUID.randomUUID())
                            .put("link_accounts", new JSONArray().put(new JSONObject().put("type", type).put("id", id)));
                    store.accounts.put(account.getString("game_account_id"), account);
                }
            }
            String session = UUID.randomUUID().toString();
            store.sessions.put(session, account.getString("game_account_id"));
            return account.put("session_token", session).put("relogin", new JSONObject().put("account_type", type)
                    .put("account_id", id).put("token", UUID.randomUUID().toString())
                    .put("expire_at", System.currentTimeMillis() / 1000 + 30 * 24 * 3600));
        });
        server.route("account/link", request -> {
            JSONObject account = store.accountOf(request);
            if (account == null) {
                throw new Failure(4001, "session unknown");
            }
            JSONObject link = request.body.getJSONObject("linked_account");
            String type = link.getString("type");
            String id = link.getString("id");
            JSONObject owner = byLink(store, type, id);
            if (owner == null) {
                account.getJSONArray("link_accounts").put(new JSONObject().put("type", type).put("id", id));
            } else if (owner != account) {
                throw new Failure(5007, "linked to another account");
            }
            return account;
        });
    }

    private static JSONObject byLink(ServerStore store, String type, String id) throws JSONException {
        for (JSONObject account : store.accounts.values()) {
            JSONArray links = account.getJSONArray("link_accounts");
            for (int i = 0; i < links.length(); i++) {
                if (type.equals(links.getJSONObject(i).getString("type")) && id.equals(links.getJSONObject(i).getString("id"))) {
                    return account;
                }
            }
        }
        return null;
    }

    private static JSONObject byRelogin(ServerStore store, String token) {
        for (JSONObject account : store.accounts.values()) {
            JSONObject relogin = account.optJSONObject("relogin");
            if (relogin != null && token.equals(relogin.optString("token"))) {
                return account;
            }
        }
        return null;
    }
}
