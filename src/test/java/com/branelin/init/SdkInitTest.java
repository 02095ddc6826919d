/*
 * Drives SDK initialisation end to end under Robolectric against a server stub started fresh for
 * each test, and checks what the init callback reports. start() calls SDKInit with game content
 * version 1.2 and returns an AtomicReference that the callback fills with either the result or the
 * error; init() blocks on that reference until it is set. setUp resets CmdSdkinit's static success
 * flag before every test, so each test begins with an SDK that has not initialised. The activity
 * is held in a static field so the static helpers can reach it. Tests change stub routes or the
 * test config so that init fails at a chosen stage, then compare client codes.
 */
package com.branelin.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.base.log.JMData;
import com.branelin.TestSupport;
import com.branelin.authcore.info.BranelinSDKInitResult;
import com.branelin.core.BranelinSDKCallback;
import com.branelin.core.BranelinSDKCore;
import com.branelin.core.info.BranelinSDKConfiguration;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.task.CmdAppinit;
import com.branelin.sdk.commond.task.CmdSdkinit;
import com.branelin.sdk.config.GameConfigManager;
import com.branelin.sdk.R;
import com.branelin.sdk.rating.RatingActivity;
import com.branelin.stub.SdkServerStub;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    /**
     * Reassigned in initErrorsByStage, so tearDown stops whichever stub the field holds when the
     * test ends.
     */
    private SdkServerStub server;
    private static Activity game;

    @Before
    public void setUp() throws Exception {
        // Without this reset, a success left by an earlier test would carry over; the first test
        // shows that a second init after a success logs no new BranelinSdkInitStart event.
        TestSupport.setStatic(CmdSdkinit.class, "hadinitSucceed", false);
        server = TestSupport.startServer();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts SDKInit; the reference gets what the callback got: the result or the error. */
    static AtomicReference<Object> start() {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The "1.2" set here is what initTakesTheOnlineParamsAndInitialisesPayments expects
        // GameConfigManager to report afterwards.
        BranelinSDKCore.getInstance().SDKInit(game, new BranelinSDKConfiguration().setGameContentVersion("1.2"),
                new BranelinSDKCallback<BranelinSDKInitResult>() {
                    @Override
                    public void success(BranelinSDKInitResult result) {
                        outcome.set(result);
                    }

                    @Override
                    public void failure(BranelinSDKError error) {
                        outcome.set(error);
                    }
                });
        return outcome;
    }

    static Object init() {
        AtomicReference<Object> outcome = start();
        // The callback can fire later, so this polls until either a result or an error has been
        // stored; callers cast the returned value to the kind they expect.
        TestSupport.waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    private static long count(String event) {
        // JMData's event log can already hold events from earlier tests, so callers take a count
        // before acting and compare it with the count afterwards.
        return JMData.getEvents().stream().filter(e -> event.equals(e.getKey())).count();
    }

    @Test
    public void initTakesTheOnlineParamsAndInitialisesPayments() {
        // Both values are cleared first so that the assertions below can only pass if init set
        // them from the online params.
        BranelinSDKCore.addChatGroupUrl = null;
        RatingActivity.enableRating = false;
        long paymentInits = count("SDK_paymentInit");
        assertTrue(init() instanceof BranelinSDKInitResult);
        assertEquals("https://chat.example.com/join/branelin", BranelinSDKCore.addChatGroupUrl);
        assertTrue(RatingActivity.enableRating);
        assertEquals("1.2", GameConfigManager.getInstance().getGameContentVersion());
        // Payment init finishes after the callback, so the test waits until the event count
        // exceeds the baseline it took before init.
        TestSupport.waitFor(() -> count("SDK_paymentInit") > paymentInits);

        // A second init after a success still answers with a result, but the start-event count
        // must not change.
        long starts = count("BranelinSdkInitStart");
        assertTrue(init() instanceof BranelinSDKInitResult);
        assertEquals(starts, count("BranelinSdkInitStart"));
    }

    @Test
    public void appInitYieldsThePuidAndExitGameSucceeds() throws Exception {
        // The cached Puid is cleared so that the wait below can only end on the value appInit
        // produces.
        TestSupport.setStatic(CmdAppinit.class, "Puid", null);
        BranelinSDKCore.getInstance().appInit(TestSupport.app());
        TestSupport.waitFor(() -> BranelinSDKCore.getPuid() != null);
        assertEquals(com.base.id.Puid.getPuid(TestSupport.app()), BranelinSDKCore.getPuid());

        AtomicReference<String> exit = new AtomicReference<>();
        BranelinSDKCore.getInstance().exitGame(TestSupport.app(), new BranelinSDKCallback<String>() {
            @Override
            public void success(String result) {
                exit.set(result);
            }

            @Override
            public void failure(BranelinSDKError error) {
                exit.set("failure");
            }
        });
        TestSupport.waitFor(() -> exit.get() != null);
        assertEquals("success", exit.get());
    }

    @Test
    public void initErrorsByStage() throws Exception {
        // With "distributor" missing from the config, init fails before any request with client
        // code 10022.
        TestSupport.config().remove("distributor");
        assertEquals(10022, ((BranelinSDKError) init()).getClientCode());

        server = TestSupport.startServer();
        // An HTTP 500 with an empty body gives client code 10013 and carries the HTTP status 500
        // as the domain code.
        server.route("sdk/online_params", request -> new SdkServerStub.RawAnswer(500, "text/plain", new byte[0]));
        BranelinSDKError error = (BranelinSDKError) init();
        assertEquals(10013, error.getClientCode());
        assertEquals(500, error.getDomainCode());

        // Both an error answer from the server and a 200 answer whose body is an empty JSON object
        // give 10014.
        server.route("sdk/online_params", request -> {
            throw new SdkServerStub.Failure(1002, "unknown game");
        });
        assertEquals(10014, ((BranelinSDKError) init()).getClientCode());
        server.route("sdk/online_params", request -> new SdkServerStub.RawAnswer(200, "application/json", "{}".getBytes()));
        assertEquals(10014, ((BranelinSDKError) init()).getClientCode());

        server.stop();
        // Port 0 makes the OS pick a free port; the socket is closed before init runs, so nothing
        // listens on that URL and the connection fails with 10012.
        try (ServerSocket socket = new ServerSocket(0)) {
            TestSupport.config().put("sdk_server_url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        assertEquals(10012, ((BranelinSDKError) init()).getClientCode());
    }

    @Test
    public void aNeededUpdateHoldsTheCallbackUntilItIsSkippedAfterItsDownloadsFailed() throws Exception {
        // The stub serves a one-byte APK, and the update info below asks for a non-mandatory
        // DOWNLOAD of it under the com.branelin.sdk online params.
        server.store.updateApk = new byte[] {1};
        JSONObject update = new JSONObject().put("method", "DOWNLOAD").put("message_url", server.getUrl() + "message")
                .put("is_mandatory", false).put("download_files", new JSONArray().put(new JSONObject().put("type", "APK")
                        .put("url", server.getUrl() + "download/update.apk").put("md5", "00000000000000000000000000000000")));
        server.store.onlineParams.getJSONObject("com.branelin.sdk").put("update_info", update);
        // Storage write permission is granted so that pressing OK goes on to the download instead
        // of stopping at a permission request.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicReference<Object> outcome = start();
        // A needed update shows its dialog before any callback fires, so the dialog is awaited
        // rather than the outcome.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.branelin_apkupdate_ok).performClick();
        // The download attempts report through toasts; once five have been shown, the callback
        // must still be held back.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertNull(outcome.get());
        View notNow = dialog.findViewById(R.id.branelin_apkupdate_notnow);
        assertTrue(notNow.isShown()); // a player can only press a button that shows
        // Skipping with "not now" releases the held callback, which then reports a successful init
        // result.
        notNow.performClick();
        TestSupport.waitFor(() -> outcome.get() != null);
        assertTrue(outcome.get() instanceof BranelinSDKInitResult);
    }
}
