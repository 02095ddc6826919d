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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    @Test
    public void accountIsStoredEncryptedAndReadBackByANewInstance() throws Exception {
        Field instance = CommonAccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CommonAccount account = CommonAccount.fromJsonTouched("{\"game_account_id\":\"ga-1\",\"session_token\":\"st\","
                + "\"relogin\":{\"account_type\":\"DEVICE\",\"account_id\":\"dev-1\",\"token\":\"rt\",\"expire_at\":9},"
                + "\"link_accounts\":[{\"type\":\"DEVICE\",\"id\":\"dev-1\"}]}");
        CommonAccountManager.getInstance(TestSupport.app()).setCurrentAccount(account);

        String stored = new String(Files.readAllBytes(new File(TestSupport.app().getFilesDir(), ".a.pt").toPath()), "UTF-8");
        assertFalse(stored.contains("ga-1"));

        instance.set(null, null);
        CommonAccount read = CommonAccountManager.getInstance(TestSupport.app()).getFirstAccount();
        assertEquals("ga-1", read.getGameAccountId());
        assertEquals("rt", read.getRelogin().getToken());
        assertTrue(read.hasLinkAccountOfType(BaseAdditionAccount.AccountType.device));
    }
}
