/*
 * Shared fixture for the login tests: each test gets a new server stub, a built activity and a
 * CommonAccountManager whose singleton is dropped by reflection and whose store is cleared. The
 * helpers start a login or bind on the shared CommonLoginManager and return the Outcome at once,
 * so that a test can first answer a pending Google sign-in through signInGoogle. Reading an
 * Outcome then waits until one of its listener methods has set a value.
 */
package com.branelin.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.branelin.TestSupport;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.BaseAdditionAccount.AccountType;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.login.account.CommonAccountManager;
import com.branelin.sdk.login.google.GoogleLoginManager;
import com.branelin.stub.SdkServerStub;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** A fresh server, activity and account store per test; logins and binds through CommonLoginManager. */
abstract class LoginTestBase {
    SdkServerStub server;
    Activity activity;
    final CommonLoginManager manager = CommonLoginManager.getInstance();

    /** Records a login or bind outcome: the account, the error, "cancel" or "bound". */
    static class Outcome implements CommonLoginManager.LoginListener, CommonLoginManager.BindAccountListener {
        /**
         * The value is written by listener callbacks and polled by waitFor, so volatile makes each
         * write visible to the polling thread.
         */
        volatile Object value;

        public void onLoginSucceed(CommonAccount account) { value = account; }
        public void onLoginFail(BranelinSDKError error) { value = error; }
        public void onLoginCancel() { value = "cancel"; }
        public void onBindSucceed() { value = "bound"; }
        public void onBindFail(BranelinSDKError error) { value = error; }
        public void onBindCancel() { value = "cancel"; }

        /**
         * This waits for the first non-null value; a later callback would replace it.
         */
        Object get() {
            TestSupport.waitFor(() -> value != null);
            return value;
        }

        CommonAccount account() {
            // Throws ClassCastException if the outcome was an error, "cancel" or "bound", so a
            // test that expects an account fails loudly.
            return (CommonAccount) get();
        }

        int code() {
            // Throws ClassCastException unless the outcome was a BranelinSDKError.
            return ((BranelinSDKError) get()).getClientCode();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Field instance = CommonAccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the singleton makes getInstance build a new manager for this activity, and
        // clear() then removes accounts stored by earlier tests.
        instance.set(null, null);
        CommonAccountManager.getInstance(activity).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    CommonAccount device() {
        Outcome outcome = new Outcome();
        manager.loginWithDefaultAccount(activity, outcome);
        return outcome.account();
    }

    /**
     * create is passed through as is; the tests pass false to demand a relogin of a stored
     * account.
     */
    Outcome login(AccountType type, boolean create) {
        Outcome outcome = new Outcome();
        manager.loginAdditionAccount(activity, type, create, outcome);
        return outcome;
    }

    Outcome bind(AccountType type) {
        Outcome outcome = new Outcome();
        manager.bindAdditionAccount(activity, type, outcome);
        return outcome;
    }

    /** Answers the Google sign-in screen the SDK started as the host would: status 0 signs in as id. */
    <T> T signInGoogle(T outcome, int status, String id) {
        // The answer is delivered only after the SDK has started an activity for result, so it
        // never arrives before the sign-in was asked for.
        TestSupport.waitFor(() -> shadowOf(activity).getNextStartedActivityForResult() != null);
        // The intent carries the status, the id and the token "id-token-" plus the id, and is
        // delivered with request code 111111 and RESULT_OK.
        GoogleLoginManager.getInstance().onActivityResult(activity, 111111, Activity.RESULT_OK, GoogleSignInResult.toIntent(status, id, "id-token-" + id));
        return outcome;
    }

    /**
     * A Google login answered at once as a successful sign-in for the given id.
     */
    Outcome google(String id, boolean create) {
        return signInGoogle(login(AccountType.googlePlayGame, create), 0, id);
    }

    CommonAccount current() {
        return CommonAccountManager.getInstance(activity).getCurrentAccount();
    }
}
