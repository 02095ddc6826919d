/*
 * Runs the login, link and logout tasks end to end against the stub SDK server and stubbed OPPO,
 * VIVO and Google SDKs. setUp marks init done, starts a fresh server, resets the account manager
 * and clears the last login type, so each test starts as a new player. run starts a task and
 * catches its result in a reference, await drives the looper until that result is there, and
 * signInGoogle answers the Google sign-in screen a task opened.
 */
package com.branelin.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.branelin.TestSupport;
import com.branelin.core.BranelinSDKCore;
import com.branelin.sdk.commond.Info.LoginInfo;
import com.branelin.sdk.commond.Info.SingleLoginTypeStartInfo;
import com.branelin.sdk.commond.task.CmdLinkGooglePlayGame;
import com.branelin.sdk.commond.task.CmdLinkOppoNet;
import com.branelin.sdk.commond.task.CmdLinkVivoNet;
import com.branelin.sdk.commond.task.CmdLogin;
import com.branelin.sdk.commond.task.CmdLoginDevice;
import com.branelin.sdk.commond.task.CmdLoginGoogle;
import com.branelin.sdk.commond.task.CmdLoginOppoNet;
import com.branelin.sdk.commond.task.CmdLogout;
import com.branelin.sdk.commond.task.CmdSdkinit;
import com.branelin.sdk.login.BaseAdditionAccount.AccountType;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.login.account.CommonAccountManager;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;
import com.branelin.sdk.task.TaskResult;
import com.branelin.stub.SdkServerStub;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTasksTest {
    private SdkServerStub server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.setStatic(CmdSdkinit.class, "hadinitSucceed", true);
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Nulling the singleton and then clearing the new instance keeps accounts from earlier
        // tests from being found.
        Field instance = CommonAccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CommonAccountManager.getInstance(activity).clear();
        // The PrefLastLoginType preferences are emptied so no earlier login's type carries over.
        activity.getSharedPreferences("PrefLastLoginType", Activity.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void tearDown() {
        // Restores Play Services availability, which one test turns off.
        GoogleApiAvailability.available = true;
        server.stop();
    }

    private <S extends BaseTaskStartInfo, F> AtomicReference<TaskResult<F>> run(Class<? extends BaseTask<S, F>> task, S info) {
        AtomicReference<TaskResult<F>> result = new AtomicReference<>();
        // The callback only sets the reference, so it stays null until the task finishes.
        BaseTask.runTask(task, info, result::set);
        return result;
    }

    private <F> F await(AtomicReference<TaskResult<F>> result) {
        TestSupport.waitFor(() -> result.get() != null);
        // Gives the data only; a failed task yields null here, so failure is checked through run's
        // reference instead.
        return result.get().getData();
    }

    /** Plays the player on the Google sign-in screen, through the game's onActivityResult. */
    private void signInGoogle(String id) {
        // Waits for the task to open an activity for result, then replies through the core's
        // onActivityResult with that request code, RESULT_OK and a sign-in result carrying the id
        // and a token made from it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        BranelinSDKCore.getInstance().onActivityResult(activity, started.requestCode, Activity.RESULT_OK,
                GoogleSignInResult.toIntent(0, id, "token-" + id));
    }

    @Test
    public void aNewPlayerGetsADeviceAccountWithTheDistributorsAccountBoundAndReturnsWithIt() throws Exception {
        // With OPPO as distributor and the stub's address, a fresh login makes a device account
        // and then binds oppo-player-1; the binding may land after the login result, so it is
        // awaited rather than asserted at once.
        TestSupport.config().put("distributor", "OPPO").put("sdk_server_url", server.getUrl());
        CommonAccount account = await(run(CmdLogin.class, new LoginInfo(activity)));
        assertTrue(account.hasLinkAccountOfType(AccountType.device));
        TestSupport.waitFor(() -> account.hasLinkAccountId("oppo-player-1"));

        // A second login returns the same game account, so the first login's account is kept and
        // reused.
        CommonAccount again = await(run(CmdLogin.class, new LoginInfo(activity)));
        assertEquals(account.getGameAccountId(), again.getGameAccountId());
    }

    @Test
    public void aGameWithLoginDisabledGetsAFailureAndNoLogin() throws Exception {
        // With disable_login set, the task must fail before any login request: the stub has no
        // record of account/login.
        TestSupport.config().put("disable_login", true).put("sdk_server_url", server.getUrl());
        AtomicReference<TaskResult<CommonAccount>> result = run(CmdLogin.class, new LoginInfo(activity));
        TestSupport.waitFor(() -> result.get() != null);
        assertTrue(result.get().isFailed());
        assertNull(server.received.get("account/login"));
        // Removed so later steps that reuse the cached config do not see login disabled.
        TestSupport.config().remove("disable_login");
    }

    @Test
    public void withoutPlayServicesAGooglePlayGameLogsInOnTheDeviceAlone() throws Exception {
        // Without Play Services the login still succeeds with a device account, links no Google
        // Play Games account and opens no sign-in screen.
        GoogleApiAvailability.available = false;
        CommonAccount account = await(run(CmdLogin.class, new LoginInfo(activity)));
        assertTrue(account.hasLinkAccountOfType(AccountType.device));
        // Runs queued work once more so a late link attempt would show before the checks.
        TestSupport.waitFor(() -> true);
        assertFalse(account.hasLinkAccountOfType(AccountType.googlePlayGame));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void singleTypeLoginAndLinkTasksRun() {
        // A device login comes first; the later Google and OPPO logins returning its game account
        // id show that the VIVO, OPPO and Google Play Games links were added to this account.
        CommonAccount device = await(run(CmdLoginDevice.class, new SingleLoginTypeStartInfo(activity, true)));
        assertTrue(await(run(CmdLinkVivoNet.class, new BaseTaskStartInfo(activity))).hasLinkAccountId("vivo-player-1"));
        assertTrue(await(run(CmdLinkOppoNet.class, new BaseTaskStartInfo(activity))).hasLinkAccountId("oppo-player-1"));
        AtomicReference<TaskResult<CommonAccount>> link = run(CmdLinkGooglePlayGame.class, new BaseTaskStartInfo(activity));
        // The Google link task waits on the sign-in screen, so the test answers it as g-9 before
        // awaiting the link.
        signInGoogle("g-9");
        assertTrue(await(link).hasLinkAccountId("g-9"));

        // Logging in with Google as g-9, linked above, and then with OPPO both return the device
        // account's game account id.
        AtomicReference<TaskResult<CommonAccount>> google = run(CmdLoginGoogle.class, new SingleLoginTypeStartInfo(activity, false));
        signInGoogle("g-9");
        assertEquals(device.getGameAccountId(), await(google).getGameAccountId());
        CommonAccount oppo = await(run(CmdLoginOppoNet.class, new SingleLoginTypeStartInfo(activity, false)));
        assertEquals(device.getGameAccountId(), oppo.getGameAccountId());
    }

    @Test
    public void logoutLeavesTheLastLoginsPlatformAndTheCurrentAccount() throws Exception {
        // A Google login as g-1 leaves a signed-in Google account; logout must sign it out and
        // leave no current account.
        AtomicReference<TaskResult<CommonAccount>> google = run(CmdLoginGoogle.class, new SingleLoginTypeStartInfo(activity, true));
        signInGoogle("g-1");
        await(google);
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));
        AtomicReference<TaskResult<Object>> logout = run(CmdLogout.class, new BaseTaskStartInfo(activity));
        TestSupport.waitFor(() -> logout.get() != null);
        assertTrue(logout.get().isSuccess());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertNull(CommonLoginManager.getInstance().getCurrentAccount());

        // An OPPO login followed by a logout, with OPPO as distributor, must succeed as well.
        TestSupport.config().put("distributor", "OPPO").put("sdk_server_url", server.getUrl());
        await(run(CmdLoginOppoNet.class, new SingleLoginTypeStartInfo(activity, true)));
        AtomicReference<TaskResult<Object>> oppoLogout = run(CmdLogout.class, new BaseTaskStartInfo(activity));
        TestSupport.waitFor(() -> oppoLogout.get() != null);
        assertTrue(oppoLogout.get().isSuccess());
    }
}
