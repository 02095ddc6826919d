/*
 * Gives each payment test a fresh world and helpers to drive a purchase through it. setUp starts
 * the SDK server and builds a game activity. It also resets the account and login singletons
 * through reflection, clears the static paid and owned state of each store class, and installs a
 * new payment manager as the singleton. Tests then call start to run SDK init and login against
 * that server and to wait for the catalog cache. After that, catalog, purchased, pay, launch and
 * paidOrder start a purchase and read back its result. Every helper blocks in TestSupport.waitFor
 * until a callback, dialog, started activity or server order appears, so the steps run in test
 * order.
 */
package com.branelin.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.android.billingclient.api.BillingClient;
import com.branelin.TestSupport;
import com.branelin.authcore.info.BranelinSDKInitResult;
import com.branelin.core.BranelinSDKCallback;
import com.branelin.core.BranelinSDKCore;
import com.branelin.core.info.BranelinSDKConfiguration;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.task.CmdSdkinit;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.login.account.CommonAccountManager;
import com.branelin.sdk.purchase.BranelinSDKPaymentCallback;
import com.branelin.sdk.purchase.BranelinSDKPaymentInfo;
import com.branelin.sdk.purchase.BranelinSDKPaymentManager;
import com.branelin.stub.SdkServerStub;
import com.nearme.game.sdk.GameCenterSDK;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vivo.unionsdk.open.VivoUnionSDK;

import com.branelin.sdk.purchase.BranelinSDKPaymentItemDetails;
import com.branelin.sdk.purchase.BranelinSDKPurchasedItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** A fresh server, game activity, payment manager and unpaid stores per test. */
abstract class PaymentTestBase {
    /**
     * Started anew in every setUp and stopped in tearDown; start points the SDK's server URL at
     * it, and paidOrder reads its order store.
     */
    SdkServerStub server;
    Activity activity;
    /**
     * The manager under test. newManager both replaces it and writes it into the SingletonHolder,
     * so the SDK's own getInstance calls reach this same object.
     */
    BranelinSDKPaymentManager pm;

    /** Records startPayment's outcome: the error, or "processing". */
    static class Outcome implements BranelinSDKPaymentCallback {
        /**
         * Written on whatever thread runs the callback and polled by get, hence volatile. It stays
         * null until a callback fires, and a later callback overwrites an earlier one.
         */
        volatile Object value;

        public void paymentFailed(BranelinSDKPaymentInfo info, BranelinSDKError error) { value = error; }
        public void paymentProcessing(BranelinSDKPaymentInfo info) { value = "processing"; }

        /**
         * Blocks until one of the two callbacks has run. It returns either the BranelinSDKError or
         * the string processing, so callers tell them apart with instanceof or equals.
         */
        Object get() {
            TestSupport.waitFor(() -> value != null);
            return value;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Nulling the static instance field makes the following getInstance build a new account
        // manager bound to this test's activity, instead of reusing one from an earlier test;
        // clear then runs on that new manager.
        Field instance = CommonAccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CommonAccountManager.getInstance(activity).clear();
        set(CommonLoginManager.getInstance(), "currentAccount", null);
        // These flags and owned lists are static fields on the store classes and outlive a test,
        // so they are reset here and every test begins with nothing paid and nothing owned.
        BillingClient.paid = PayTask.paid = WXAPIFactory.paid = GameCenterSDK.paid = VivoUnionSDK.paid = false;
        BillingClient.owned.clear();
        BillingClient.ownedSubscriptions.clear();
        // pm is still null at this point because JUnit makes a new test object for each test, so
        // this first newManager call skips destroy.
        newManager();
    }

    /** A new payment manager in place of the singleton, as on a fresh start of the game. */
    void newManager() throws Exception {
        // When a test calls newManager a second time, the old manager is destroyed before its
        // replacement takes over.
        if (pm != null) {
            pm.destroy();
        }
        // The constructor is not public, so it is reached through reflection and setAccessible
        // lifts the access check.
        Constructor<BranelinSDKPaymentManager> c = BranelinSDKPaymentManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        pm = c.newInstance();
        // The singleton lives in the nested class SingletonHolder; overwriting its static instance
        // field makes later getInstance calls return pm.
        Class<?> holder = Class.forName(BranelinSDKPaymentManager.class.getName() + "$SingletonHolder");
        Field field = holder.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, pm);
    }

    @After
    public void tearDown() {
        // Destroys whichever manager newManager installed last, then stops the server.
        pm.destroy();
        server.stop();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException; get below has the same limit.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** SDK init (online parameters, payment init) and login for a distributor; returns once the catalog is loaded. */
    void start(String distributor) throws Exception {
        // The config is edited before init so that SDKInit reads this distributor and this server
        // URL.
        TestSupport.config().put("distributor", distributor).put("sdk_server_url", server.getUrl());
        // hadinitSucceed is static and would otherwise carry over from an earlier test, so it is
        // cleared before SDKInit runs.
        TestSupport.setStatic(CmdSdkinit.class, "hadinitSucceed", false);
        // The init result, success or error, is waited for but not checked.
        PaymentTestBase.<BranelinSDKInitResult>call(c -> BranelinSDKCore.getInstance().SDKInit(activity, new BranelinSDKConfiguration(), c));
        login();
        // The catalog counts as loaded once the manager's private listCachedPaymentItem field is
        // non-null. A reflection failure is wrapped in an IllegalStateException, so it ends the
        // wait with an error instead of reading as false.
        TestSupport.waitFor(() -> {
            try {
                return get(pm, "listCachedPaymentItem") != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** As if 30 s had passed since every fetch. */
    void expireCaches() throws Exception {
        // Zeroing each last-fetch time makes every cached list look as old as possible, so the
        // next fetch of each kind is no longer answered from the freshness window.
        for (String name : new String[]{"lastFetchPaymentItemDetailsTime", "lastFetchAllPurchasedItemsTime",
                "lastFetchAllSubscriptionItemsTime", "lastFetchUnconsumedPurchasedItemsTime"}) {
            set(pm, name, 0L);
        }
    }

    void login() {
        // Holds the account, the error or the string cancel. login waits only until one of the
        // three arrives and does not check which one it was.
        AtomicReference<Object> account = new AtomicReference<>();
        CommonLoginManager.getInstance().loginWithDefaultAccount(activity, new CommonLoginManager.LoginListener() {
            public void onLoginSucceed(com.branelin.sdk.login.account.CommonAccount a) { account.set(a); }
            public void onLoginFail(BranelinSDKError error) { account.set(error); }
            public void onLoginCancel() { account.set("cancel"); }
        });
        TestSupport.waitFor(() -> account.get() != null);
    }

    /** Runs an SDK call and waits for its callback: the result ("null" for null) or the error. */
    static <T> Object call(Consumer<BranelinSDKCallback<T>> call) {
        AtomicReference<Object> ref = new AtomicReference<>();
        call.accept(new BranelinSDKCallback<T>() {
            public void success(T result) { ref.set(result == null ? "null" : result); }
            public void failure(BranelinSDKError error) { ref.set(error); }
        });
        TestSupport.waitFor(() -> ref.get() != null);
        return ref.get();
    }

    Object catalog(String... ids) {
        // With no arguments, catalog passes null rather than an empty array to
        // fetchPaymentItemDetails. It returns the item list or a BranelinSDKError.
        return PaymentTestBase.<List<BranelinSDKPaymentItemDetails>>call(c -> pm.fetchPaymentItemDetails(ids.length == 0 ? null : ids, c));
    }

    Object purchased() {
        return PaymentTestBase.<List<BranelinSDKPurchasedItem>>call(c -> pm.fetchAllPurchasedItems(null, c));
    }

    /**
     * Only the item ID is set; every other field keeps its BranelinSDKPaymentInfo default.
     */
    static BranelinSDKPaymentInfo info(String itemId) {
        BranelinSDKPaymentInfo info = new BranelinSDKPaymentInfo();
        info.setItemID(itemId);
        return info;
    }

    /** Starts the activity the SDK asked for (a pay activity, or WeChat's answer to the game) and returns its Intent. */
    Intent launch() throws Exception {
        AtomicReference<Intent> ref = new AtomicReference<>();
        TestSupport.waitFor(() -> {
            // getNextStartedActivity removes the intent it returns. Each launch call therefore
            // consumes one started activity, and the next call waits for a new one.
            ref.set(shadowOf(activity.getApplication()).getNextStartedActivity());
            return ref.get() != null;
        });
        Intent intent = ref.get();
        // An intent to a class in a .wxapi. package is only returned. Any other component is built
        // and taken through setup so that the pay activity runs.
        if (!intent.getComponent().getClassName().contains(".wxapi.")) {
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup();
        }
        return intent;
    }

    /** startPayment; when a chooser shows, picks the method at that position. */
    Outcome pay(String itemId, int choice) throws Exception {
        Outcome outcome = new Outcome();
        pm.startPayment(info(itemId), outcome);
        // A negative choice means no chooser is expected, and pay returns at once. Otherwise it
        // waits for the latest dialog to be showing, then clicks row choice of its payment list.
        if (choice >= 0) {
            TestSupport.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                    && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            android.widget.ListView list = org.robolectric.shadows.ShadowDialog.getLatestDialog()
                    .findViewById(com.branelin.sdk.R.id.branelin_payment_list);
            shadowOf(list).performItemClick(choice);
        }
        return outcome;
    }

    /** The only order of the item on the server, once it is paid. */
    JSONObject paidOrder(String itemId) {
        AtomicReference<JSONObject> ref = new AtomicReference<>();
        TestSupport.waitFor(() -> {
            // Each poll scans every stored order and keeps the last paid match. With several paid
            // orders for the item, one of them is returned rather than an error.
            for (JSONObject order : server.store.orders.values()) {
                if (order.optString("item_id").equals(itemId) && order.optBoolean("paid")) {
                    ref.set(order);
                }
            }
            return ref.get() != null;
        });
        return ref.get();
    }
}
