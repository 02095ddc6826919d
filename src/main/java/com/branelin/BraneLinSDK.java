/*
 * Thin pass-through to EraSuper. initAds starts it with an app id, a player id (puid) and an event
 * listener, and each lifecycle method forwards the game activity's event unchanged. It keeps no
 * state of its own.
 */
package com.branelin;

import android.app.Activity;
import android.content.Context;

import com.erasuper.common.EraSuper;

/**
 * The SDK's ads part: starts the ads SDK and hands it the game activity's lifecycle.
 */
public class BraneLinSDK {
    public static void initAds(Context context, String appId, String puid, EraSuper.AdsEventInterface eventInterface) {
        EraSuper.init(context, appId, puid, eventInterface);
    }

    public static void onStart(Activity activity) {
        EraSuper.onStart(activity);
    }

    public static void onResume(Activity activity) {
        EraSuper.onResume(activity);
    }

    public static void onPause(Activity activity) {
        EraSuper.onPause(activity);
    }

    public static void onStop(Activity activity) {
        EraSuper.onStop(activity);
    }

    public static void onDestroy(Activity activity) {
        EraSuper.onDestroy(activity);
    }
}
