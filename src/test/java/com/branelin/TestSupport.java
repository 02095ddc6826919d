/*
 * Shared test helpers: the Robolectric application as context, a stub SDK server wired into the
 * SDK's config, reflective access to the config and to static fields, and a loop that drives the
 * main looper until a condition holds. startServer goes through config to reach the cached config
 * object, and tests change that object in place to steer the SDK.
 */
package com.branelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.branelin.sdk.config.SDKConfigManager;
import com.branelin.sdk.network.UrlManager;
import com.branelin.stub.SdkServerStub;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: the SDK server stand-in on a free port, the game's config, and waiting on the main looper.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server on a free port and points sdk_server_url at it. */
    public static SdkServerStub startServer() throws Exception {
        SdkServerStub server = new SdkServerStub().start(0);
        config().put("sdk_server_url", server.getUrl());
        // Re-initialised after the URL is set, so it is built from the changed config.
        UrlManager.init(app());
        return server;
    }

    /** The game's config as SDKConfigManager holds it (example/assets/sdkinfo.res), to change in a test. */
    public static JSONObject config() throws Exception {
        Field cached = SDKConfigManager.class.getDeclaredField("cachedConfig");
        cached.setAccessible(true);
        // Clearing the cache and then reading one key makes SDKConfigManager load its config
        // afresh, so the object returned is the one it now holds and edits to it reach the SDK;
        // edits made by earlier tests are dropped.
        cached.set(null, null);
        SDKConfigManager.getConfigValue(SDKConfigManager.ConfigName.KEY_GAMEID, app());
        return (JSONObject) cached.get(null);
    }

    /** Sets a static field of the SDK (its state lives in statics across tests). */
    public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each pass first runs whatever is queued on the main looper and then checks, so a
            // condition that is already true still costs one run of queued work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep gives background threads time to move before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure.
                break;
            }
        }
        fail("timed out");
    }
}
