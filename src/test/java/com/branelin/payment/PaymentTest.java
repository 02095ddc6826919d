/*
 * Runs each purchase channel through PaymentManager against the server stub and the store SDK
 * stubs, whose static paid flags decide whether a launched payment succeeds. start picks the
 * channel by name. pay starts a payment for an item, with its second argument choosing Alipay (0)
 * or WeChat (1) on CHN_ANDROID and -1 elsewhere. launch plays the store screen that was started,
 * and paidOrder gives the stub's paid order for an item. The cases cover the catalog filter,
 * cancel and paid outcomes, consuming, the OPPO notify path, VIVO, subscriptions and the
 * revalidation of stored receipts when the SDK starts after a login.
 */
package com.branelin.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.base.util.io.PreferencesUtil;
import com.branelin.TestSupport;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.task.CmdQuerySubscriptionByReceipt;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.purchase.BranelinSDKPaymentItemDetails;
import com.branelin.sdk.purchase.BranelinSDKPurchasedItem;
import com.branelin.sdk.purchase.BranelinSDKSubscriptionItem;
import com.branelin.sdk.purchase.RestoreSubscriptionListener;
import com.branelin.sdk.purchase.wechat.WeChatPayManager;
import com.nearme.game.sdk.GameCenterSDK;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends PaymentTestBase {
    @Test
    public void catalogIsFilteredByIdsAndNamesItsItems() throws Exception {
        start("GOOGLE_PLAY");
        // Ids the catalog does not have, such as "unknown", are dropped, leaving only gem_300,
        // priced 2900.
        List<BranelinSDKPaymentItemDetails> items = (List<BranelinSDKPaymentItemDetails>) catalog("gem_300", "unknown");
        assertEquals(1, items.size());
        assertEquals(2900, items.get(0).getPrice());
        assertEquals("VIP Month", pm.getItemDisplayName("vip_month"));
    }

    @Test
    public void googlePlayCancelFailsAndPaidIsValidatedUnconsumedThenConsumed() throws Exception {
        start("GOOGLE_PLAY");
        // While BillingClient.paid is false the purchase ends as a cancel, which the outcome
        // reports as 10041.
        Outcome cancelled = pay("gem_60", -1);
        launch();
        assertEquals(10041, ((BranelinSDKError) cancelled.get()).getClientCode());

        BillingClient.paid = true;
        pay("gem_60", -1);
        launch();
        String orderId = paidOrder("gem_60").getString("sdk_order_id");
        // After validation the purchase is consumed in the billing stub, so owned empties, but the
        // server order stays unconsumed until consumePurchase.
        TestSupport.waitFor(BillingClient.owned::isEmpty);
        expireCaches();
        List<BranelinSDKPurchasedItem> unconsumed = (List<BranelinSDKPurchasedItem>) PaymentTestBase.<List<BranelinSDKPurchasedItem>>call(
                c -> pm.fetchUnconsumedPurchasedItems(null, c));
        assertEquals(orderId, unconsumed.get(0).getSdkOrderID());

        pm.consumePurchase(orderId);
        // consumePurchase only sets consume_state 1 on the server order; a fresh fetch after
        // expireCaches reports it.
        TestSupport.waitFor(() -> server.store.orders.get(orderId).optInt("consume_state") == 1);
        expireCaches();
        List<BranelinSDKPurchasedItem> all = (List<BranelinSDKPurchasedItem>) purchased();
        assertEquals(1, all.get(0).getConsumeState());
    }

    @Test
    public void alipayAndWeChatAreChosenAndAnswerAsTheStoresDo() throws Exception {
        start("CHN_ANDROID");
        // An unpaid Alipay payment fails with 10042; a paid one leaves the server order paid and
        // unconsumed.
        assertEquals(10042, ((BranelinSDKError) pay("gem_60", 0).get()).getClientCode());
        PayTask.paid = true;
        pay("gem_300", 0);
        assertEquals(0, paidOrder("gem_300").getInt("consume_state"));

        Outcome wechat = pay("gem_60", 1);
        // The WeChat answer comes back as the intent that launch returns and is passed to
        // handleIntent; unpaid gives 10043 and paid gives "processing".
        Intent answer = launch();
        WeChatPayManager.getInstance().handleIntent(answer);
        assertEquals(10043, ((BranelinSDKError) wechat.get()).getClientCode());
        WXAPIFactory.paid = true;
        Outcome paid = pay("gem_60", 1);
        WeChatPayManager.getInstance().handleIntent(launch());
        assertEquals("processing", paid.get());
    }

    @Test
    public void oppoUnpaidIsProcessingAndPaidReachesTheGameThroughTheNotify() throws Exception {
        start("OPPO");
        Outcome unpaid = pay("gem_60", -1);
        launch();
        // An unpaid OPPO payment still reports "processing"; the PayInfo sent to the SDK names a
        // stub payment, an amount of 600 and the stub's purchase/notify URL.
        assertEquals("processing", unpaid.get());
        com.nearme.game.sdk.common.model.biz.PayInfo sent = GameCenterSDK.payments.get(GameCenterSDK.payments.size() - 1);
        assertTrue(server.store.payments.containsKey(sent.order));
        assertEquals(600, sent.amount);
        assertEquals(server.getUrl() + "purchase/notify", sent.callbackUrl);

        List<List<BranelinSDKPurchasedItem>> heard = new CopyOnWriteArrayList<>();
        pm.setUnconsumedItemUpdatedListener(CommonLoginManager.getInstance().getCurrentAccount().getGameAccountId(), heard::add);
        GameCenterSDK.paid = true;
        pay("gem_300", -1);
        launch();
        String orderId = paidOrder("gem_300").getString("sdk_order_id");
        TestSupport.waitFor(() -> {
            // Each check idles the main looper for one second so that scheduled polls run until
            // the paid order reaches the listener.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !heard.isEmpty();
        });
        assertEquals(orderId, heard.get(0).get(0).getSdkOrderID());
    }

    @Test
    public void vivoUnpaidIsProcessingAndPaidIsValidated() throws Exception {
        start("VIVO");
        launch(); // the init run: no stored receipt
        Outcome unpaid = pay("gem_60", -1);
        launch();
        assertEquals("processing", unpaid.get());
        VivoUnionSDK.paid = true;
        pay("gem_300", -1);
        launch();
        assertEquals(0, paidOrder("gem_300").getInt("consume_state"));
    }

    @Test
    public void subscriptionIsListedFoundByReceiptAndRestored() throws Exception {
        start("GOOGLE_PLAY");
        BillingClient.paid = true;
        pay("vip_month", -1);
        launch();
        JSONObject order = paidOrder("vip_month");
        List<BranelinSDKSubscriptionItem> subs = (List<BranelinSDKSubscriptionItem>) PaymentTestBase.<List<BranelinSDKSubscriptionItem>>call(
                c -> pm.fetchAllPurchasedSubscriptionItems(null, c));
        assertEquals(order.getString("sdk_order_id"), subs.get(0).getSdkOrderID());

        AtomicReference<Object> found = new AtomicReference<>();
        new CmdQuerySubscriptionByReceipt().querySubscriptionByReceipt(new CmdQuerySubscriptionByReceipt.GetSubscriptionByReceiptListener() {
            public void onSubscriptionLoaded(BranelinSDKSubscriptionItem item) { found.set(item); }
            public void onError(BranelinSDKError error) { found.set(error); }
        }, order.getString("receipt"));
        TestSupport.waitFor(() -> found.get() != null);
        assertEquals(1, ((BranelinSDKSubscriptionItem) found.get()).getState());

        // The earlier validate request is removed so that the one read below can only come from
        // the restore.
        server.received.remove("purchase/validate/google");
        AtomicReference<Object> restored = new AtomicReference<>();
        pm.restoreSubscription(new RestoreSubscriptionListener() {
            public void restoreSuccess() { restored.set("ok"); }
            public void restoreFailed(BranelinSDKError error) { restored.set(error); }
        });
        launch();
        TestSupport.waitFor(() -> restored.get() != null);
        assertEquals("ok", restored.get());
        JSONObject revalidated = new JSONObject(server.received.get("purchase/validate/google").body.getString("purchase_data"));
        assertEquals(order.getString("receipt"), revalidated.getString("purchaseToken"));
    }

    @Test
    public void loginRevalidatesGoogleReceiptsAndConsumesUnconsumedOrders() throws Exception {
        login();
        String account = CommonLoginManager.getInstance().getCurrentAccount().getGameAccountId();
        server.store.orders.put("SO-a", order("SO-a", "gem_300", account).put("paid", true).put("consume_state", 0));
        server.store.orders.put("SO-b", order("SO-b", "gem_60", account));
        BillingClient.owned.add(new Purchase(new JSONObject().put("obfuscatedProfileId", "SO-b")
                .put("purchaseToken", "t-b").toString(), "sig"));
        start("GOOGLE_PLAY");
        paidOrder("gem_60");
        TestSupport.waitFor(() -> BillingClient.owned.isEmpty() && server.store.orders.get("SO-a").optInt("consume_state") == 1);
    }

    @Test
    public void loginRevalidatesStoredVivoAndAlipayReceipts() throws Exception {
        server.store.orders.put("SO-v", order("SO-v", "gem_60", ""));
        server.store.orders.put("SO-a", order("SO-a", "gem_300", ""));
        server.store.payments.put("PAY-v", "SO-v");
        server.store.payments.put("PAY-a", "SO-a");
        // Each stored value holds two space-separated tokens, the second being a payment id the
        // stub maps to an order, so each start must revalidate its receipt and mark that order
        // paid.
        PreferencesUtil.putString(activity, "vivo_pay_validate_key", "VV-1 PAY-v");
        PreferencesUtil.putString(activity, "ali_pay_validate_key", "ALI-1 PAY-a");
        start("VIVO");
        launch();
        paidOrder("gem_60");
        // A new manager is needed before switching the channel to CHN_ANDROID for the Alipay
        // receipt.
        newManager();
        start("CHN_ANDROID");
        paidOrder("gem_300");
    }

    private static JSONObject order(String id, String item, String account) throws Exception {
        // Seeds an unpaid consumable order of type "0" for the given account.
        return new JSONObject().put("sdk_order_id", id).put("item_id", item).put("type", "0").put("paid", false)
                .put("account", account).put("character_id", account).put("cp_order_id", "");
    }
}
