/*
 * Tests the customer-service web page activity through its WebView. The page loads the URL from
 * the cser_url_key extra and finishes on its close button. It answers the customer bridge's
 * getSDKInfo by evaluating sendSDKInfo with JSON of game, device, account and latest player data.
 * It also hands a picked image or a camera photo back to the WebView's file chooser callback.
 * setUp opens the page anew for each test and keeps its WebView for the shadow calls.
 */
package com.branelin.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.base.id.Puid;
import com.branelin.TestSupport;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.sdk.R;
import com.branelin.sdk.customer.CSerJSToAndroid;
import com.branelin.sdk.customer.CSerWebActivity;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.login.account.CommonAccountManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CSerWebTest {
    private CSerWebActivity page;
    private WebView webView;

    @Before
    public void setUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CSerWebActivity.class)
                .putExtra("cser_url_key", "https://cs.example.com/help");
        page = Robolectric.buildActivity(CSerWebActivity.class, intent).setup().get();
        webView = page.findViewById(R.id.cus_ser_web_view);
    }

    @Test
    public void opensTheUrlAndTheCloseButtonFinishes() {
        assertEquals("https://cs.example.com/help", shadowOf(webView).getLastLoadedUrl());
        page.findViewById(R.id.cus_ser_btn_close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void bridgeCallIsAnsweredWithSendSDKInfo() throws Exception {
        // The account manager singleton is nulled so that getInstance builds one bound to this
        // page. It is nulled again at the end of the test.
        Field instance = CommonAccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The test expects the parsed game_account_id and session_token to come back in the page's
        // JSON as account_id and access_token.
        CommonAccountManager.getInstance(page).setCurrentAccount(
                CommonAccount.fromJsonTouched("{\"game_account_id\":\"ga-7\",\"session_token\":\"st-7\",\"link_accounts\":[],"
                        + "\"relogin\":{\"account_type\":\"DEVICE\",\"account_id\":\"d\",\"token\":\"rt\",\"expire_at\":9}}"));
        BranelinSDKEvents.setContextHolder(page);
        // Two players are logged so the check proves the page gets the latest one, c2 on server
        // north, not the first.
        BranelinSDKEvents.logPlayerInfo("old", "c1", 1, "s", "1");
        BranelinSDKEvents.logPlayerInfo("hero", "c2", 9, "north", "2");

        ((CSerJSToAndroid) shadowOf(webView).getJavascriptInterface("customer")).getSDKInfo();
        // The reply is evaluated later, not within getSDKInfo, so the test waits until the WebView
        // has recorded some script.
        TestSupport.waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("sendSDKInfo({"));
        // Cuts the leading sendSDKInfo( and the final ) to leave the JSON argument; for example,
        // sendSDKInfo({"a":1}) becomes {"a":1}.
        JSONObject info = new JSONObject(js.substring("sendSDKInfo(".length(), js.length() - 1));
        assertEquals(TestSupport.config().getString("game_id"), info.getString("game_id"));
        assertEquals(Puid.getPuid(page), info.getString("puid"));
        assertEquals("ga-7", info.getString("account_id"));
        assertEquals("st-7", info.getString("access_token"));
        assertEquals("c2", info.getString("character_id"));
        assertEquals("north", info.getString("server_name"));
        // getString turns a JSON boolean into text, so is_login passes whether it is stored as the
        // boolean true or the string true.
        assertEquals("true", info.getString("is_login"));
        instance.set(null, null);
    }

    /**
     * Opens the file chooser through the chrome client, with chosen::set as its result callback.
     * It then clicks row option of the dialog that appears and returns the intent the page started
     * for a result.
     */
    private Intent choose(AtomicReference<Uri[]> chosen, int option) {
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::set, null);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return shadowOf(page).getNextStartedActivityForResult().intent;
    }

    @Test
    public void aPickedImageOrPhotoComesBackToTheFileChooser() {
        // CAMERA and WRITE_EXTERNAL_STORAGE are both granted before either chooser option is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // Row 1 leads to ACTION_PICK. The Uri in the returned data reaches the callback as a
        // one-element array.
        Intent pick = choose(chosen, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, chosen.get());

        // Row 0 leads to the camera, with the photo's target Uri in EXTRA_OUTPUT under the app's
        // CustomerProvider. A RESULT_OK with null data still delivers that Uri.
        Intent camera = choose(chosen, 0);
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://" + page.getPackageName() + ".CustomerProvider/customer/cser_camera.jpg", photo.toString());
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen.get());
    }
}
