/*
 * Drives one scripted pass through the SDK from the game's side. Each step starts from the
 * previous step's callback, so the calls happen in a fixed order: init, login, role and events,
 * item fetch, purchase, then rating. Every step prints what it called and what came back. Any
 * failure, or the final rating step, sets done, which is what a runner polls to know the pass is
 * over. The lifecycle overrides forward each Android callback to the SDK core alongside the
 * framework's own handling.
 */
package com.branelin.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.branelin.authcore.info.BranelinSDKInitResult;
import com.branelin.authcore.info.BranelinSDKRoleInfo;
import com.branelin.core.BranelinSDKCallback;
import com.branelin.core.BranelinSDKCore;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.info.BranelinSDKConfiguration;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.Info.LoginInfo;
import com.branelin.sdk.commond.task.CmdLogin;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.purchase.BranelinSDKPaymentCallback;
import com.branelin.sdk.purchase.BranelinSDKPaymentInfo;
import com.branelin.sdk.purchase.BranelinSDKPaymentItemDetails;
import com.branelin.sdk.purchase.BranelinSDKPaymentManager;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.TaskResult;

import java.util.Collections;
import java.util.List;

/**
 * A game's activity: it does the game's part with the SDK, and prints each call and what came back.
 */
public class ExampleGameActivity extends Activity {
    /** Set when the game has done all its calls. */
    public volatile boolean done;

    /**
     * All output goes to standard output with a "[game]" prefix, so a runner's log can tell the
     * game's lines from its own.
     */
    static void print(String line) {
        System.out.println("[game] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK core is told about the activity before SDKInit is called, so init runs with the
        // activity already handed over.
        BranelinSDKCore.getInstance().onActivityCreate(this, savedInstanceState);
        print("SDKInit ...");
        // Init starts the chain: only its success callback moves on to login, and a failure ends
        // the pass by setting done.
        BranelinSDKCore.getInstance().SDKInit(this, new BranelinSDKConfiguration().setGameContentVersion("1.0.0"),
                new BranelinSDKCallback<BranelinSDKInitResult>() {
                    @Override
                    public void success(BranelinSDKInitResult result) {
                        print("SDKInit -> success (puid " + BranelinSDKCore.getPuid() + ")");
                        login();
                    }

                    @Override
                    public void failure(BranelinSDKError error) {
                        print("SDKInit -> failure " + error);
                        done = true;
                    }
                });
    }

    private void login() {
        print("CmdLogin ...");
        // CmdLogin runs as a task, and its listener gets a TaskResult. The result is either failed
        // and carries an error, or it carries the CommonAccount whose game account id is printed.
        BaseTask.runTask(CmdLogin.class, new LoginInfo(this), new BaseTask.FinishListner<CommonAccount>() {
            @Override
            public void onFinish(TaskResult<CommonAccount> result) {
                // A failed login stops the chain here; done is set so the runner's wait ends
                // without the later steps.
                if (result.isFailed()) {
                    print("CmdLogin -> failure " + result.getError());
                    done = true;
                    return;
                }
                print("CmdLogin -> game account " + result.getData().getGameAccountId());
                playAsRole();
            }
        });
    }

    private void playAsRole() {
        // These role calls return nothing to check and are only printed; the chain then goes on
        // through the item fetch's callback.
        BranelinSDKCore.getInstance().setGameUserID(this, "hero-001");
        print("setGameUserID(hero-001)");
        // The role info uses the same id "hero-001" given to setGameUserID, with level "12" as a
        // string and server "s1" / "Server 1". logPlayerInfo repeats these values with the level
        // as an int.
        BranelinSDKCore.getInstance().onRoleLoaded(new BranelinSDKRoleInfo(this, "hero-001", "Hero", "12", "s1", "Server 1"));
        print("onRoleLoaded(hero-001, level 12)");
        BranelinSDKEvents.logPlayerInfo("Hero", "hero-001", 12, "Server 1", "s1");
        BranelinSDKEvents.logCustomEvent("tutorial_done", Collections.singletonMap("step", "3"));
        print("logPlayerInfo, logCustomEvent(tutorial_done)");
        print("fetchPaymentItemDetails ...");
        // A null first argument is passed for the fetch. The success callback prints every
        // returned item and then buys the first one.
        BranelinSDKPaymentManager.getInstance().fetchPaymentItemDetails(null,
                new BranelinSDKCallback<List<BranelinSDKPaymentItemDetails>>() {
                    @Override
                    public void success(List<BranelinSDKPaymentItemDetails> items) {
                        for (BranelinSDKPaymentItemDetails item : items) {
                            print("  item " + item.getItemID() + " \"" + item.getDisplayName() + "\" " + item.getPrice()
                                    + " " + item.getCurrency());
                        }
                        buy(items.get(0));
                    }

                    @Override
                    public void failure(BranelinSDKError error) {
                        print("fetchPaymentItemDetails -> failure " + error);
                        done = true;
                    }
                });
    }

    /**
     * Builds the payment info from the fetched item, so the item id, price and currency match what
     * the fetch returned. It adds the game's own order id and the character and server ids used
     * for the role earlier.
     */
    private void buy(BranelinSDKPaymentItemDetails item) {
        BranelinSDKPaymentInfo info = new BranelinSDKPaymentInfo();
        info.setItemID(item.getItemID());
        info.setCpOrderID("game-order-1");
        info.setPrice(item.getPrice());
        info.setCurrency(item.getCurrency());
        info.setCharacterID("hero-001");
        info.setServerID("s1");
        print("startPayment(" + item.getItemID() + ") ...");
        // Both payment outcomes, failed or processing, lead on to the rating step, so the pass
        // ends the same way whichever one comes.
        BranelinSDKPaymentManager.getInstance().startPayment(info, new BranelinSDKPaymentCallback() {
            @Override
            public void paymentFailed(BranelinSDKPaymentInfo info, BranelinSDKError error) {
                print("startPayment -> paymentFailed " + error.getClientCode() + " " + error.getClientMessage());
                rate();
            }

            @Override
            public void paymentProcessing(BranelinSDKPaymentInfo info) {
                print("startPayment -> paymentProcessing");
                rate();
            }
        });
    }

    private void rate() {
        // Prints whatever openRatingView returns, then sets done; this is the last step of a
        // successful chain.
        print("openRatingView -> " + BranelinSDKCore.getInstance().openRatingView(this));
        done = true;
    }

    @Override
    protected void onStart() {
        // Each lifecycle override calls super first and then hands the same event to the SDK core
        // with this activity.
        super.onStart();
        BranelinSDKCore.getInstance().onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BranelinSDKCore.getInstance().onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BranelinSDKCore.getInstance().onActivityPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BranelinSDKCore.getInstance().onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BranelinSDKCore.getInstance().onActivityDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started for a result come back here and are handed to the SDK core
        // with their request code, result code and data.
        BranelinSDKCore.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BranelinSDKCore.getInstance().onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onBackPressed() {
        // Unlike the other overrides, this one tells the SDK core before super runs; super's
        // default handling finishes the activity.
        BranelinSDKCore.getInstance().onActivityBackPressed(this);
        super.onBackPressed();
    }
}
