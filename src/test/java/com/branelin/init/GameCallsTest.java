/*
 * Checks that calls the game makes on BranelinSDKCore reach other SDKs. Role info goes to the SDK
 * picked by the distributor config, with at most three tries per failing report. The chat group
 * URL opens in a view intent, and the game user id is saved and set as an analytics global.
 * Activity lifecycle calls are passed on to EraSuper. setUp sets CmdSdkinit's hadinitSucceed flag
 * by reflection, so the tests run as after a successful init.
 */
package com.branelin.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.base.log.JMData;
import com.branelin.TestSupport;
import com.branelin.authcore.info.BranelinSDKRoleInfo;
import com.branelin.core.BranelinSDKCore;
import com.branelin.sdk.commond.task.CmdSdkinit;
import com.branelin.sdk.config.GameConfigManager;
import com.erasuper.common.EraSuper;
import com.nearme.game.sdk.GameCenterSDK;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.setStatic(CmdSdkinit.class, "hadinitSucceed", true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private BranelinSDKRoleInfo role() {
        // The level goes in as the string 12; OPPO's report carries it as the number 12 and VIVO's
        // as the string 12.
        return new BranelinSDKRoleInfo(activity, "r1", "Hero", "12", "s1", "Server 1");
    }

    @Test
    public void roleIsReportedToTheDistributorsSdk() throws Exception {
        TestSupport.config().put("distributor", "OPPO");
        BranelinSDKCore.getInstance().onRoleLoaded(role());
        TestSupport.waitFor(() -> !GameCenterSDK.reports.isEmpty());
        assertEquals(12, GameCenterSDK.reports.get(0).roleLevel);

        // Switching the distributor in the cached config sends the next role report to VIVO's SDK
        // instead.
        TestSupport.config().put("distributor", "VIVO");
        BranelinSDKCore.getInstance().onRoleLoaded(role());
        TestSupport.waitFor(() -> !VivoUnionSDK.reports.isEmpty());
        assertEquals("12", VivoUnionSDK.reports.get(0).roleLevel);
    }

    @Test
    public void eachFailingRoleReportIsTriedThreeTimesAtMost() throws Exception {
        TestSupport.config().put("distributor", "OPPO");
        GameCenterSDK.reports.clear();
        // From here every report to the OPPO stub fails, so each onRoleLoaded uses up all its
        // tries.
        GameCenterSDK.reportFails = true;
        try {
            for (int report = 1; report <= 2; report++) {
                BranelinSDKCore.getInstance().onRoleLoaded(role());
                // Five rounds each run queued work and then move the main looper's clock on by 3
                // s, 15 s in all per report, so delayed retries get time to fire.
                for (int i = 0; i < 5; i++) {
                    TestSupport.waitFor(() -> true);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                }
                // Tries add up per report, 3 after the first and 6 after the second, so the first
                // report's failures do not cut the second report's tries.
                assertEquals(3 * report, GameCenterSDK.reports.size());
            }
        } finally {
            // Reset in finally so a failed assertion does not leave the stub failing for later
            // tests.
            GameCenterSDK.reportFails = false;
        }
    }

    @Test
    public void chatGroupOpensTheUrlFromTheOnlineParams() {
        BranelinSDKCore.addChatGroupUrl = "https://chat.example.com/join";
        // A non-empty URL makes openJoinChatGroup return true and start a view intent for exactly
        // that URL.
        assertTrue(BranelinSDKCore.getInstance().openJoinChatGroup(activity));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://chat.example.com/join", opened.getDataString());

        BranelinSDKCore.addChatGroupUrl = "";
        // An empty URL makes openJoinChatGroup return false.
        assertFalse(BranelinSDKCore.getInstance().openJoinChatGroup(activity));
    }

    @Test
    public void gameUserIdIsStoredAndGivenToAnalytics() {
        BranelinSDKCore.getInstance().setGameUserID(activity, "role-7");
        assertEquals("role-7", GameConfigManager.getInstance().getSavedRoleId(activity));
        // The id appears both as GameConfigManager's saved role id and under cp_account_id in
        // JMData's global params.
        assertEquals("role-7", JMData.getGlobalParams().get("cp_account_id"));
    }

    @Test
    public void lifecycleReachesTheAdsSdk() {
        EraSuper.lifecycle.clear();
        BranelinSDKCore core = BranelinSDKCore.getInstance();
        core.onActivityCreate(activity, null);
        core.onActivityStart(activity);
        core.onActivityResume(activity);
        core.onActivityPause(activity);
        core.onActivityStop(activity);
        core.onActivityDestroy(activity);
        // onActivityCreate adds nothing to the list; the other five calls arrive in the order they
        // were made.
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onDestroy"), EraSuper.lifecycle);
    }
}
