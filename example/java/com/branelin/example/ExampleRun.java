/*
 * Runs the example game end to end inside a JVM test. It reads the server URL from the game's
 * sdkinfo.res, starts SdkServerStub on that URL's port and builds ExampleGameActivity. It then
 * loops, idling the main looper and acting as host, until the game sets done or sixty seconds
 * pass. The host step answers any pending result request with a fixed sign-in and builds any
 * activity the game started, so SDK screens run inside the same test.
 */
package com.branelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.branelin.stub.SdkServerStub;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the example game under Robolectric (the Android host here) against the SDK server stand-in on the address
 * of the game's sdkinfo.res. It plays the host and the player: it answers the Google sign-in screen and starts the
 * activities that the SDK asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Only the port of sdk_server_url is used; the stub listens on it so the game's configured
        // address reaches it.
        JSONObject sdkInfo = new JSONObject(new String(Files.readAllBytes(Paths.get("example/assets/sdkinfo.res")), "UTF-8"));
        SdkServerStub server = new SdkServerStub().start(URI.create(sdkInfo.getString("sdk_server_url")).getPort());
        System.out.println("[host] SDK server stand-in on " + server.getUrl());
        try {
            ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
            ExampleGameActivity game = controller.get();
            // Deadline of 60000 ms: the loop ends once done is set or this time passes, whichever
            // comes first.
            long end = System.currentTimeMillis() + 60000;
            while (!game.done && System.currentTimeMillis() < end) {
                // Idling the main looper runs the callbacks posted to the main thread; without it
                // the game's chain would never move on.
                shadowOf(Looper.getMainLooper()).idle();
                host(game);
                Thread.sleep(10);
            }
            // One more host pass after the loop handles anything started by the last callbacks.
            host(game);
            // The activity goes through pause, stop and destroy before done is checked, so the
            // SDK's lifecycle hooks run even when the example did not finish.
            controller.pause().stop().destroy();
            if (!game.done) {
                throw new AssertionError("the example did not finish");
            }
        } finally {
            // The stub server is stopped in every case, including a timeout or an exception.
            server.stop();
        }
    }

    /** The player signs in to Google as "example-player"; the SDK's own activities are started. */
    private static void host(Activity game) {
        ShadowActivity.IntentForResult forResult = shadowOf(game).getNextStartedActivityForResult();
        // Only a request for a result with a non-negative request code is answered. The answer is
        // RESULT_OK with a Google sign-in result built from the fixed player name and token.
        if (forResult != null && forResult.requestCode >= 0) {
            System.out.println("[host] the player signs in on the Google sign-in screen");
            shadowOf(game).receiveResult(forResult.intent, Activity.RESULT_OK,
                    GoogleSignInResult.toIntent(0, "example-player", "example-id-token"));
        }
        // Activities started without a result are taken from the application's queue. Each is
        // built by class name with its original intent and set up, so its onCreate runs.
        Intent started = shadowOf(game.getApplication()).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            System.out.println("[host] starts " + started.getComponent().getShortClassName());
            try {
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                        started).setup();
            } catch (ClassNotFoundException e) {
                // A started class that the test cannot load fails the run.
                throw new IllegalStateException(e);
            }
        }
    }
}
