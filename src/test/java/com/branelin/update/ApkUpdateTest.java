/*
 * Tests how ApkUpdateManager handles update_info JSON. It reports needed or skipped through
 * CheckCallback and shows a dialog with the message page loaded. Its update button then either
 * opens the store intent, or asks for storage, downloads the APK, checks its MD5 and starts an
 * install. updateInfo builds the JSON pointing at the server, which serves the bytes set in setUp,
 * and tests wait for started intents, toasts and files. A checksum mismatch deletes the file and
 * retries at most five times. When the app may not install packages, the install waits on the
 * unknown-sources setting until the activity resumes.
 */
package com.branelin.update;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.branelin.TestSupport;
import com.branelin.sdk.R;
import com.branelin.sdk.apkupdate.ApkUpdateManager;
import com.branelin.stub.SdkServerStub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * The bytes the server serves as update.apk. They are only checked against the declared MD5
     * and handed to an install intent, so they need not form a real package.
     */
    static final byte[] APK = "not really an apk".getBytes();
    /**
     * The checksum the install tests declare and expect the download to pass; the mismatch test
     * declares a different value.
     */
    static final String APK_MD5 = "441F18C45D9C1AF892034542FBADD0B7";

    /**
     * Callback outcomes in call order, compared whole against Arrays.asList in each test.
     */
    final List<String> events = new ArrayList<>();
    final ApkUpdateManager.CheckCallback callback = new ApkUpdateManager.CheckCallback() {
        @Override
        public void onUpdateNeeded() {
            events.add("needed");
        }

        @Override
        public void onUpdateSkipped() {
            events.add("skipped");
        }
    };
    /**
     * The controller is kept so installWaitsForTheUnknownSourcesSetting can pause and resume the
     * activity.
     */
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = controller.get();
    SdkServerStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        server.store.updateApk = APK;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * method picks the path: DOWNLOAD, SHOP or, in the skip test, PATCH. mandatory controls the
     * not-now button, and md5 is the checksum declared for the single APK entry in download_files.
     */
    String updateInfo(String method, boolean mandatory, String md5) throws Exception {
        return new JSONObject().put("update_info", new JSONObject().put("method", method)
                .put("message_url", server.getUrl() + "message").put("is_mandatory", mandatory)
                .put("shop_info", new JSONObject().put("type", "market").put("url", "market://details?id=com.game")
                        .put("package_name", "com.android.vending"))
                .put("download_files", new JSONArray().put(new JSONObject().put("type", "APK")
                        .put("url", server.getUrl() + "download/update.apk").put("md5", md5)))).toString();
    }

    Dialog checkUpdate(String json) {
        ApkUpdateManager.create().checkUpdate(activity, json, callback);
        // The latest dialog shown by anything, which is null when checkUpdate skipped without
        // showing one.
        return ShadowDialog.getLatestDialog();
    }

    void clickUpdate(Dialog dialog, boolean installAllowed) {
        // Whether the package manager allows installs decides if the install starts right away or
        // must first go through the unknown-sources setting.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(installAllowed);
        dialog.findViewById(R.id.branelin_apkupdate_ok).performClick();
    }

    Intent waitForStarted() {
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void downloadAsksStorageDownloadsChecksAndInstalls() throws Exception {
        Dialog dialog = checkUpdate(updateInfo("DOWNLOAD", true, APK_MD5));
        assertEquals(Arrays.asList("needed"), events);
        WebView web = dialog.findViewById(R.id.branelin_apkupdate_web);
        assertEquals(server.getUrl() + "message", shadowOf(web).getLastLoadedUrl());
        // Storage is denied first so the click has to ask. answer then grants it as the system
        // would, and the download follows.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        clickUpdate(dialog, true);
        PermissionTest.answer(activity, true);

        Intent install = waitForStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install Uri comes from the SDK's file provider and points at the file saved under
        // files/branelin/update.apk.
        assertEquals("content://com.branelin.sdk.branelin.fileprovider/branelin/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A progress of 100 shows the whole download was read before the install started.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.branelin_apkupdate_progress)).getProgress());
        assertTrue(new File(activity.getFilesDir(), "branelin/update.apk").exists());
    }

    @Test
    public void shopOpensTheStoreUrl() throws Exception {
        JSONObject update = new JSONObject(updateInfo("SHOP", false, ""));
        update.getJSONObject("update_info").remove("download_files"); // a shop update names no files
        checkUpdate(update.toString()).findViewById(R.id.branelin_apkupdate_ok).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.game", shop.getDataString());
        assertEquals("com.android.vending", shop.getPackage());
    }

    @Test
    public void missingOrBadUpdateInfoSkips() throws Exception {
        // Three skip cases: an object with no update_info, an unknown method PATCH, and a DOWNLOAD
        // whose only file has type OBB instead of APK. None of them shows a dialog.
        ApkUpdateManager.create().checkUpdate(activity, "{}", callback);
        ApkUpdateManager.create().checkUpdate(activity, updateInfo("PATCH", false, ""), callback);
        ApkUpdateManager.create().checkUpdate(activity,
                updateInfo("DOWNLOAD", false, "").replace("\"APK\"", "\"OBB\""), callback);
        assertEquals(Arrays.asList("skipped", "skipped", "skipped"), events);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void notNowSkipsUnlessMandatory() throws Exception {
        // On a mandatory update not-now is not shown. On an optional one it dismisses the dialog
        // and adds skipped after the two needed calls.
        assertFalse(checkUpdate(updateInfo("SHOP", true, "")).findViewById(R.id.branelin_apkupdate_notnow).isShown());
        Dialog dialog = checkUpdate(updateInfo("SHOP", false, ""));
        dialog.findViewById(R.id.branelin_apkupdate_notnow).performClick();
        assertEquals(Arrays.asList("needed", "needed", "skipped"), events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void md5MismatchDeletesAndDownloadsAgainAtMostFiveTimes() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The server returns the same bytes on every try, so every check fails and each failure
        // shows one toast.
        clickUpdate(checkUpdate(updateInfo("DOWNLOAD", true, "00000000000000000000000000000000")), true);
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 5);
        Thread.sleep(300); // room for a sixth try, which must not come
        TestSupport.waitFor(() -> true);
        assertEquals(5, ShadowToast.shownToastCount());
        // After the fifth failure the file is gone and no install intent was started.
        assertFalse(new File(activity.getFilesDir(), "branelin/update.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installWaitsForTheUnknownSourcesSetting() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        clickUpdate(checkUpdate(updateInfo("DOWNLOAD", true, APK_MD5)), false);
        // With installs not allowed, a dialog asks to open the setting, and its positive button
        // starts ACTION_MANAGE_UNKNOWN_APP_SOURCES.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, waitForStarted().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Allowing installs alone does nothing. The pause and resume runs onResume again, and that
        // is what starts the deferred install.
        controller.pause().resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
