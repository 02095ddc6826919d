// Part of the SDK server stand-in: the purchase routes (catalog from catalog.json beside this file).
package com.branelin.stub;

import com.base.util.WebUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game orders are made by payment_methods, whose methods follow the distributor of the game (as its online-param
 * request named it), and become paid (unconsumed) when a receipt for them is validated or the store notifies the
 * payment; a receipt for an order not yet known answers 1022. Item type "1" is a subscription of 30 days.
 */
final class PurchaseRoutes {
    private static final AtomicInteger count = new AtomicInteger();

    private PurchaseRoutes() {
    }

    static void register(SdkServerStub server) {
        ServerStore store = server.store;
        server.route("purchase/catalog", r -> catalog());
        server.route("purchase/payment_methods", r -> {
            JSONObject account = loggedIn(store, r);
            JSONObject item = item(r.body.getJSONObject("item").getString("id"));
            String orderId = "SO" + count.incrementAndGet();
            JSONObject info = r.body.optJSONObject("character_info");
            store.orders.put(orderId, new JSONObject().put("sdk_order_id", orderId).put("item_id", item.get("item_id"))
                    .put("type", item.get("type")).put("cp_order_id", r.body.optString("cp_order_id"))
                    .put("account", account.optString("game_account_id"))
                    .put("character_id", info == null ? "" : info.optString("character_id")).put("paid", false));
            String distributor = store.game == null ? null : store.distributors.get(store.game);
            String types = "GOOGLE_PLAY_STORE";
            if ("CHN_ANDROID".equals(distributor)) {
                types = "ALI_PAY WECHAT_PAY";
            } else if ("OPPO".equals(distributor) || "VIVO".equals(distributor)) {
                types = distributor + "_PAY";
            }
            JSONArray methods = new JSONArray();
            for (String type : types.split(" ")) {
                methods.put(new JSONObject().put("type", type).put("payload", type).put("price", item.get("price"))
                        .put("currency", item.get("currency")));
            }
            return new JSONObject().put("game_order_id", orderId).put("payment_methods", methods);
        });
        server.route("purchase/payment_params", r -> {
            JSONObject order = store.orders.get(r.body.optString("game_order_id"));
            if (order == null) {
                throw new SdkServerStub.Failure(1004, "unknown order");
            }
            String paymentId = "PAY" + count.incrementAndGet();
            store.payments.put(paymentId, order.getString("sdk_order_id"));
            JSONObject params = new JSONObject();
            switch (r.body.optString("payment_method_payload")) {
                case "VIVO_PAY":
                    params.put("accessKey", "vivo-sign-" + paymentId).put("orderNumber", "VV" + paymentId)
                            .put("itemName", item(order.getString("item_id")).get("display_name"));
                    break;
                case "ALI_PAY":
                    params.put("order_info", "out_trade_no=" + paymentId + "&total_amount="
                            + r.body.getJSONObject("store_info").optString("price"));
                    break;
                case "WECHAT_PAY":
                    params.put("appid", "wx-stand-in").put("partnerid", "stand-in").put("prepayid", "prepay-" + paymentId)
                            .put("package", "Sign=WXPay").put("noncestr", paymentId)
                            .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", paymentId);
                    break;
                default:
                    break;
            }
            return new JSONObject().put("payment_id", paymentId).put("callback_url", server.getUrl() + "purchase/notify")
                    .put("params", params);
        });
        server.route("purchase/validate/google", r -> {
            JSONObject data = new JSONObject(r.body.getString("purchase_data"));
            return paid(store, store.orders.get(data.optString("obfuscatedProfileId")), data.optString("purchaseToken"));
        });
        server.route("purchase/validate/alipay", r -> paid(store, store.orders.get(
                String.valueOf(store.payments.get(r.body.optString("payment_id")))), r.body.optString("trade_no")));
        server.route("purchase/validate/vivo", r -> paid(store, store.orders.get(
                String.valueOf(store.payments.get(r.body.optString("payment_id")))), r.body.optString("order_number")));
        // the store's own server tells of a paid payment (the OPPO stand-in posts its PayInfo's order, the payment id)
        server.route("purchase/notify", r -> paid(store, store.orders.get(
                String.valueOf(store.payments.get(r.body.optString("order")))), r.body.optString("order")));
        server.route("purchase/purchased_items", r -> {
            String account = loggedIn(store, r).optString("game_account_id");
            String character = r.body.optString("character_id");
            JSONArray consumables = new JSONArray();
            JSONArray subscriptions = new JSONArray();
            for (JSONObject order : store.orders.values()) {
                if (order.getBoolean("paid") && account.equals(order.get("account"))
                        && character.equals(order.get("character_id"))) {
                    if ("1".equals(order.get("type"))) {
                        subscriptions.put(subscription(order));
                    } else {
                        consumables.put(new JSONObject().put("sdk_order_id", order.get("sdk_order_id"))
                                .put("item_id", order.get("item_id")).put("cp_order_id", order.get("cp_order_id"))
                                .put("consume_state", order.get("consume_state")));
                    }
                }
            }
            JSONObject data = new JSONObject().put("consumable_items", consumables).put("subscriptions", subscriptions);
            JSONObject signed = new JSONObject().put("state", new JSONObject().put("code", 0).put("msg", "ok"))
                    .put("data", data.toString());
            return data.put("sign", WebUtil.encryptSHA256ReturnSign(signed, "secret", "YOUR_SIGN_SECRET"));
        });
        server.route("purchase/consume", r -> {
            JSONObject order = store.orders.get(r.body.optString("sdk_order_id"));
            if (order == null || !order.getBoolean("paid")
                    || !order.get("account").equals(loggedIn(store, r).optString("game_account_id"))) {
                throw new SdkServerStub.Failure(1004, "unknown order");
            }
            order.put("consume_state", 1);
            return null;
        });
        server.route("purchase/subscription_by_receipt", r -> {
            for (JSONObject order : store.orders.values()) {
                if (r.body.optString("receipt").equals(order.optString("receipt")) && "1".equals(order.get("type"))) {
                    return new JSONObject().put("subscription", subscription(order));
                }
            }
            throw new SdkServerStub.Failure(1004, "unknown receipt");
        });
    }

    private static JSONObject catalog() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/com/branelin/stub/catalog.json")),
                StandardCharsets.UTF_8));
    }

    private static JSONObject item(String itemId) throws Exception {
        JSONArray items = catalog().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("item_id").equals(itemId)) {
                return items.getJSONObject(i);
            }
        }
        throw new SdkServerStub.Failure(1004, "unknown item");
    }

    private static JSONObject loggedIn(ServerStore store, SdkServerStub.Request r) throws Exception {
        JSONObject account = store.accountOf(r);
        if (account == null) {
            throw new SdkServerStub.Failure(1001, "session unknown");
        }
        return account;
    }

    /** A validated receipt makes its order paid and unconsumed (a subscription: active for 30 days from now). */
    private static Object paid(ServerStore store, JSONObject order, String receipt) throws Exception {
        if (order == null) {
            throw new SdkServerStub.Failure(1022, "order not yet known");
        }
        synchronized (order) {
            if (!order.getBoolean("paid")) {
                long now = System.currentTimeMillis() / 1000;
                order.put("paid", true).put("consume_state", 0).put("receipt", receipt).put("valid_time", now)
                        .put("invalid_time", now + 30 * 24 * 3600).put("state", 1);
            }
        }
        return null;
    }

    private static JSONObject subscription(JSONObject order) throws Exception {
        return new JSONObject().put("sdk_order_id", order.get("sdk_order_id")).put("item_id", order.get("item_id"))
                .put("valid_time", order.get("valid_time")).put("invalid_time", order.get("invalid_time"))
                .put("state", order.get("state"));
    }
}
