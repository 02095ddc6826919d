/*
 * Checks the PaymentManager rules behind the purchase flows: fetch caching, the polling interval
 * for paid orders, reports of unconsumed items and subscriptions, and the client codes that tell
 * failing stages apart. It builds on PaymentTestBase's manager pm, server stub, activity and
 * helpers. paid() seeds the stub with a paid, unconsumed order for the current account. nextPoll
 * lets the main looper run the next poll and then waits until the manager's private
 * loopIntervalTime shows that the poll has been answered.
 */
package com.branelin.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.base.util.io.PreferencesUtil;
import com.branelin.TestSupport;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.task.CmdConsumePurchased;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.purchase.BranelinSDKPurchasedItem;
import com.branelin.sdk.purchase.BranelinSDKSubscriptionItem;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest extends PaymentTestBase {
    private String account() {
        return CommonLoginManager.getInstance().getCurrentAccount().getGameAccountId();
    }

    private JSONObject paid(String id, String type) throws Exception {
        // Type "1" seeds the subscription item vip_month and any other type seeds gem_60;
        // consume_state 0 keeps the order unconsumed, and invalid_time 200 is the value the
        // subscription test later changes.
        JSONObject order = new JSONObject().put("sdk_order_id", id).put("item_id", "1".equals(type) ? "vip_month" : "gem_60")
                .put("type", type).put("paid", true).put("consume_state", 0).put("account", account())
                .put("character_id", account()).put("cp_order_id", "").put("valid_time", 100).put("invalid_time", 200)
                .put("state", 1);
        server.store.orders.put(id, order);
        return order;
    }

    private int interval() throws Exception {
        return (int) get(pm, "loopIntervalTime");
    }

    /** Lets the next poll (due after the current interval) run and waits for its answer. */
    private void nextPoll(int expectedInterval) throws Exception {
        // Idling the main looper for the current interval fires the poll that is due. Each
        // answered poll adds 15000 ms, so the interval runs from 1000 to 16000, then 31000, then
        // 46000, until a validated payment resets it to 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval()));
        TestSupport.waitFor(() -> {
            try {
                return interval() == expectedInterval;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void fetchesAnswerFromTheirCacheWithin30Seconds() throws Exception {
        start("GOOGLE_PLAY");
        // After the caches expire, the first catalog and purchased fetches fill them; with the
        // server stopped, the second calls must be answered from the cache.
        expireCaches();
        catalog();
        Object purchased = purchased();
        server.stop();
        assertSame(purchased, purchased());
        assertEquals(3, ((List<?>) catalog()).size());
    }

    @Test
    public void pollingGrowsBy15sResetsAfterAValidatedPaymentAndLeavesMarkedOrdersOut() throws Exception {
        start("GOOGLE_PLAY");
        List<List<BranelinSDKPurchasedItem>> heard = new CopyOnWriteArrayList<>();
        pm.setUnconsumedItemUpdatedListener(account(), heard::add);
        // The first poll moves the interval from 1000 to 16000.
        nextPoll(16000);
        BillingClient.paid = true;
        pay("gem_60", -1);
        launch();
        String first = paidOrder("gem_60").getString("sdk_order_id");
        TestSupport.waitFor(() -> BillingClient.owned.isEmpty());
        // Validating the Google payment empties the billing stub's owned list and resets the
        // interval to 1000.
        assertEquals(1000, interval());
        nextPoll(16000);
        assertEquals(first, heard.get(0).get(0).getSdkOrderID());

        paid("SO-marked", "0");
        // The order id stored in preferences under its own id marks the order, so the next report
        // still lists only the first order.
        PreferencesUtil.putString(activity, "SO-marked", "SO-marked");
        nextPoll(31000);
        assertEquals(2, heard.size());
        assertEquals(1, heard.get(1).size());
        assertEquals(first, heard.get(1).get(0).getSdkOrderID());
    }

    @Test
    public void subscriptionsAreReportedWhenNewOrChanged() throws Exception {
        start("GOOGLE_PLAY");
        JSONObject order = paid("SO-sub", "1");
        List<List<BranelinSDKSubscriptionItem>> heard = new CopyOnWriteArrayList<>();
        pm.setSubscriptionItemUpdatedListener(account(), heard::add);
        // The first poll reports the new subscription, the second reports nothing because nothing
        // changed, and the third follows the change of invalid_time to 300.
        nextPoll(16000);
        assertEquals(1, heard.size());
        nextPoll(31000);
        assertEquals(1, heard.size());
        order.put("invalid_time", 300);
        nextPoll(46000);
        assertEquals(2, heard.size());
        assertEquals(300, heard.get(1).get(0).getInvalidTime());
    }

    @Test
    public void errorCodesTellTheStageApart() throws Exception {
        start("GOOGLE_PLAY");
        // A purchased_items answer with a bad sign gives 10012.
        server.route("purchase/purchased_items", r -> new JSONObject().put("consumable_items", new JSONArray()).put("sign", "bad"));
        expireCaches();
        assertEquals(10012, ((BranelinSDKError) purchased()).getClientCode());

        // A catalog route that throws gives 10013.
        server.route("purchase/catalog", r -> {
            throw new IllegalStateException("down");
        });
        expireCaches();
        assertEquals(10013, ((BranelinSDKError) catalog()).getClientCode());

        AtomicReference<BranelinSDKError> consume = new AtomicReference<>();
        // Consuming an order the stub does not know gives 10014.
        new CmdConsumePurchased().consume("unknown", new CmdConsumePurchased.CmdConsumePurchasedListener() {
            public void onSuccess() { }
            public void onError(BranelinSDKError error) { consume.set(error); }
        });
        TestSupport.waitFor(() -> consume.get() != null);
        assertEquals(10014, consume.get().getClientCode());
    }

    @Test
    public void disabledPaymentIs10050AndRestoreWithoutLoginIs10049() {
        Outcome outcome = new Outcome();
        // With payment disabled, startPayment fails with 10050.
        pm.enableStartPayment(false);
        pm.startPayment(info("gem_60"), outcome);
        assertEquals(10050, ((BranelinSDKError) outcome.get()).getClientCode());

        AtomicReference<BranelinSDKError> restore = new AtomicReference<>();
        pm.restoreSubscription(new com.branelin.sdk.purchase.RestoreSubscriptionListener() {
            public void restoreSuccess() { }
            public void restoreFailed(BranelinSDKError error) { restore.set(error); }
        });
        // The restore error is read without waiting, so the 10049 for a missing login is delivered
        // before restoreSubscription returns.
        assertEquals(10049, restore.get().getClientCode());
    }
}
