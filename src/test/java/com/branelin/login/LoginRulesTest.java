/*
 * Checks the rule errors that CommonLoginManager reports for unsupported types, relogin and bind,
 * using LoginTestBase's per-test server, activity and emptied account store. Each case reads the
 * client code from the Outcome that the listener filled.
 */
package com.branelin.login;

import static org.junit.Assert.assertEquals;

import com.branelin.sdk.login.BaseAdditionAccount.AccountType;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.login.account.CommonAccountManager;
import com.branelin.sdk.login.google.GoogleAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest extends LoginTestBase {
    @Test
    public void aTypeWithoutLoginManagerIsUnsupported() {
        // AccountType.unknown has no login manager, so both login and bind fail with 10025.
        assertEquals(10025, login(AccountType.unknown, true).code());
        assertEquals(10025, bind(AccountType.unknown).code());
    }

    @Test
    public void reloginNeedsAStoredAccountWithTheTypeAndIdAndAKnownReloginType() {
        // With create false and no stored account, the relogin fails with 10021.
        assertEquals(10021, google("g-2", false).code());
        device();
        // After a device login, the stored account has no Google link, which gives 10025.
        assertEquals(10025, google("g-2", false).code());
        current().addLinkAccount(new GoogleAccount(new GoogleSignInAccount("g-9", "t")));
        // A Google link with a different id, g-9, gives 10020.
        assertEquals(10020, google("g-2", false).code());

        // The stored account does link g-2, but its relogin entry names account type OTHER, which
        // gives 10026.
        CommonAccountManager.getInstance(activity).setCurrentAccount(CommonAccount.fromJsonTouched("{\"game_account_id\":\"ga\","
                + "\"session_token\":\"s\",\"relogin\":{\"account_type\":\"OTHER\",\"account_id\":\"o\",\"token\":\"t\",\"expire_at\":1},"
                + "\"link_accounts\":[{\"type\":\"GOOGLE_PLAY_GAME\",\"id\":\"g-2\"}]}"));
        assertEquals(10026, google("g-2", false).code());
    }

    @Test
    public void bindNeedsALoginAndATypeAlreadyLinkedIsBoundAtOnceAndLoginFinishedListenersHearBoth() {
        // Binding before any login fails with 10021.
        assertEquals(10021, bind(AccountType.oppoNet).code());
        AtomicInteger finished = new AtomicInteger();
        CommonLoginManager.OnLoginFinishedListener listener = finished::incrementAndGet;
        // The manager is a shared singleton, so the listener is removed in finally to keep it from
        // counting logins in later tests.
        manager.addOnLoginFinishedListener(listener);
        try {
            device();
            assertEquals(1, finished.get());
            // The device type is already linked after the device login, so bind answers "bound" at
            // once and the listener hears a second finished event.
            assertEquals("bound", bind(AccountType.device).value);
            assertEquals(2, finished.get());
        } finally {
            manager.removeOnLoginFinishedListener(listener);
        }
    }
}
