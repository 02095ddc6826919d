/*
 * Exercises the main CommonLoginManager login paths against the server stub: the device default
 * account, Google sign-in answered through signInGoogle, the OPPO and VIVO SDK logins, relogin by
 * a linked Google id, and binding further account types to the logged-in account. Results are
 * checked in the CommonAccountManager singleton, in the request headers, in the stub's account
 * store and in the raw stored account file.
 */
package com.branelin.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.base.network.HeaderManager;
import com.branelin.TestSupport;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.BaseAdditionAccount.AccountType;
import com.branelin.sdk.login.BaseAdditionLoginManager;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.login.account.CommonAccountManager;
import com.branelin.sdk.login.google.GoogleAccount;
import com.branelin.sdk.login.google.GoogleLoginManager;
import com.branelin.sdk.login.oppoNet.OppoNetLoginManager;
import com.branelin.sdk.login.vivoNet.VivoNetLoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LoginTestBase {
    @Test
    public void defaultAccountIsCreatedStoredEncryptedAndFoundAgain() throws Exception {
        Outcome first = new Outcome();
        manager.loginWithDefaultAccount(activity, first);
        CommonAccount account = first.account();
        assertTrue(account.hasLinkAccountOfType(AccountType.device));
        // A successful login puts the account's session token into the shared request headers.
        assertEquals(account.getSessionToken(), HeaderManager.getInstance().getHeadersMap().get("session-token"));
        assertEquals(AccountType.device, manager.getLastLoginType(activity));
        String stored = new String(Files.readAllBytes(new File(activity.getFilesDir(), ".a.pt").toPath()), "UTF-8");
        // The account file .a.pt is read raw; the game account id must not appear in it as plain
        // text.
        assertFalse(stored.contains(account.getGameAccountId()));

        Field instance = CommonAccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the singleton to null forces getInstance to build a new manager that reloads
        // from the file, which proves the account was stored.
        instance.set(null, null);
        assertEquals(account.getGameAccountId(), CommonAccountManager.getInstance(activity).getFirstAccount().getGameAccountId());

        Outcome second = new Outcome();
        manager.loginWithDefaultAccount(activity, second);
        assertEquals(account.getGameAccountId(), second.account().getGameAccountId());
        // The second default login reuses the stored account, so the stub still holds only one
        // account.
        assertEquals(1, server.store.accounts.size());
    }

    @Test
    public void googleLoginEndsInOnActivityResultOrIsCancelledOrLacksClientId() throws Exception {
        CommonAccount account = google("g-1", true).account();
        assertTrue(account.hasLinkAccountId("g-1"));
        assertEquals(AccountType.googlePlayGame, manager.getLastLoginType(activity));

        // A sign-in result with status 12501 ends the login as a cancel instead of an error.
        assertEquals("cancel", signInGoogle(login(AccountType.googlePlayGame, true), 12501, null).get());

        TestSupport.config().remove("google_play_games_client_id");
        try {
            // Without google_play_games_client_id in the config, the Google login fails with
            // 10028.
            assertEquals(10028, login(AccountType.googlePlayGame, true).code());
        } finally {
            TestSupport.config();
        }
    }

    @Test
    public void oppoAndVivoLoginThroughTheirSdksAndLogoutThroughEachManager() throws Exception {
        assertTrue(login(AccountType.oppoNet, true).account().hasLinkAccountId("oppo-player-1"));
        // The VIVO login needs vivo_appid; the app id is checked in the body of the login request
        // the stub received.
        TestSupport.config().put("vivo_appid", "vivo-app-1").put("sdk_server_url", server.getUrl());
        assertTrue(login(AccountType.vivoNet, true).account().hasLinkAccountId("vivo-player-1"));
        // The stub keeps the last request per path, so this is the VIVO login request.
        JSONObject link = server.received.get("account/login").body.getJSONObject("link_account");
        assertEquals("vivo-app-1", link.getJSONObject("auth").getJSONObject("params").getString("appId"));

        // The Google logout answers later, so the list takes adds from other threads and the test
        // waits for all three entries.
        List<String> out = new CopyOnWriteArrayList<>();
        class Logout implements BaseAdditionLoginManager.AdditionLogoutListener {
            final String name;
            Logout(String name) { this.name = name; }
            public void onSucceed() { out.add(name); }
            public void onFail(BranelinSDKError error) { out.add(name + " " + error.getClientCode()); }
        }
        GoogleLoginManager.getInstance().logout(activity, new Logout("google"));
        OppoNetLoginManager.getInstance().logout(activity, new Logout("oppo"));
        VivoNetLoginManager.getInstance().logout(activity, new Logout("vivo"));
        TestSupport.waitFor(() -> out.size() == 3);
        // The OPPO and VIVO SDKs are not asked to log out; their managers answer at once.
        assertEquals("[oppo, vivo, google]", out.toString());
    }

    @Test
    public void unknownGoogleAccountReloginsWithTheStoredAccountLinkedToGoogle() {
        String id = device().getGameAccountId();
        // The link is added only locally, so the relogin below must find the stored account
        // through its Google id g-9.
        current().addLinkAccount(new GoogleAccount(new GoogleSignInAccount("g-9", "t")));

        assertEquals(id, google("g-9", false).account().getGameAccountId());
    }

    @Test
    public void bindLinksGoogleOppoAndVivoToTheLoggedInAccount() throws Exception {
        String id = device().getGameAccountId();

        // Binding Google also starts the sign-in screen, answered here with status 0 as id g-5.
        assertEquals("bound", signInGoogle(bind(AccountType.googlePlayGame), 0, "g-5").get());
        assertEquals("bound", bind(AccountType.oppoNet).get());
        assertEquals("bound", bind(AccountType.vivoNet).get());
        for (AccountType type : new AccountType[]{AccountType.googlePlayGame, AccountType.oppoNet, AccountType.vivoNet}) {
            assertTrue(current().hasLinkAccountOfType(type));
        }
        // Four links: the device link from the first login plus the three bound here.
        assertEquals(4, server.store.accounts.get(id).getJSONArray("link_accounts").length());
    }
}
