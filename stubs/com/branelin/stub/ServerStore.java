// Part of the SDK server stand-in: its in-memory store, shared by the route groups.
package com.branelin.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The stand-in server's state. Accounts are kept by their game account id; route groups add the tables they need.
 */
public class ServerStore {
    /** Game accounts by game account id. */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** Game account id by session token. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Online parameters by package name (a test may add an update_info). */
    public final JSONObject onlineParams = OnlineParamRoutes.load();

    /** The update apk served at download/update.apk (DownloadRoutes). */
    public volatile byte[] updateApk;
    /** The distributor each game named in its online-param request (pub_info), by package name. */
    public final Map<String, String> distributors = new ConcurrentHashMap<>();
    /** The package name of the game that last asked for its online parameters; payment requests name no game. */
    public volatile String game;
    // Purchases (PurchaseRoutes): game orders by sdk order id, and the order of each payment id.
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    public final Map<String, String> payments = new ConcurrentHashMap<>();

    /** The account that the request's {@code session-token} header belongs to, or null. */
    public JSONObject accountOf(SdkServerStub.Request request) {
        String token = request.header("session-token");
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : accounts.get(id);
    }
}
