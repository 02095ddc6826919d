/*
 * Checks CommonAccountManager's storage. An account set as current is written to the .a.pt file
 * without its id in plain text, and a fresh manager reads it back whole. getFirstAccount also
 * picks the account with the latest last_login_time. The manager's static instance is reset by
 * reflection to force a new read from disk.
 */
package com.branelin.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branelin.TestSupport;
import com.branelin.sdk.login.BaseAdditionAccount;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.login.account.CommonAccountManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    @Test
    public void accountIsStoredEncryptedAndReadBackByANewInstance() throws Exception {
        // Nulling the singleton makes the next getInstance build a manager from scratch.
        Field instance = CommonAccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The account has a DEVICE relogin and one DEVICE link account, which the read-back checks
        // below look for.
        CommonAccount account = CommonAccount.fromJsonTouched("{\"game_account_id\":\"ga-1\",\"session_token\":\"st\","
                + "\"relogin\":{\"account_type\":\"DEVICE\",\"account_id\":\"dev-1\",\"token\":\"rt\",\"expire_at\":9},"
                + "\"link_accounts\":[{\"type\":\"DEVICE\",\"id\":\"dev-1\"}]}");
        CommonAccountManager.getInstance(TestSupport.app()).setCurrentAccount(account);

        String stored = new String(Files.readAllBytes(new File(TestSupport.app().getFilesDir(), ".a.pt").toPath()), "UTF-8");
        // The raw file text must not contain the game account id ga-1, so the account is not
        // stored as plain text.
        assertFalse(stored.contains("ga-1"));

        // A second reset makes the next instance read back the file written above.
        instance.set(null, null);
        CommonAccount read = CommonAccountManager.getInstance(TestSupport.app()).getFirstAccount();
        assertEquals("ga-1", read.getGameAccountId());
        assertEquals("rt", read.getRelogin().getToken());
        assertTrue(read.hasLinkAccountOfType(BaseAdditionAccount.AccountType.device));
        // The last login time must come back unchanged from the stored copy.
        assertEquals(account.getLastLoginTime(), read.getLastLoginTime());

        // A second account set as current and read through yet another fresh instance shows that
        // the newer one, ga-2, is what getFirstAccount gives after a reload.
        CommonAccountManager.getInstance(TestSupport.app()).setCurrentAccount(CommonAccount.fromJsonTouched(
                "{\"game_account_id\":\"ga-2\",\"session_token\":\"st\",\"relogin\":{\"account_type\":\"DEVICE\","
                + "\"account_id\":\"dev-2\",\"token\":\"rt\",\"expire_at\":9},\"link_accounts\":[]}"));
        instance.set(null, null);
        assertEquals("ga-2", CommonAccountManager.getInstance(TestSupport.app()).getFirstAccount().getGameAccountId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theFirstAccountIsTheOneLoggedInLast() throws Exception {
        CommonAccountManager manager = CommonAccountManager.getInstance(TestSupport.app());
        // clear empties the manager so only the two accounts put below are in its map.
        manager.clear();
        Field accounts = CommonAccountManager.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        Map<String, CommonAccount> stored = (Map<String, CommonAccount>) accounts.get(manager);
        // Each entry is written as id:last_login_time; the map key keeps the whole string, while
        // the JSON gets the parts, e.g. ga-old with 1000 and ga-new with 2000.
        for (String id : new String[] {"ga-old:1000", "ga-new:2000"}) {
            stored.put(id, CommonAccount.fromJson("{\"game_account_id\":\"" + id.split(":")[0] + "\",\"session_token\":\"st\","
                    + "\"relogin\":{\"account_type\":\"DEVICE\",\"account_id\":\"d\",\"token\":\"rt\",\"expire_at\":9},"
                    + "\"link_accounts\":[],\"last_login_time\":" + id.split(":")[1] + "}"));
        }
        // ga-new has the later time, 2000 against 1000, so it must come first.
        assertEquals("ga-new", manager.getFirstAccount().getGameAccountId());
    }
}
