// Plain stand-in for the EraSuper ads SDK (not served here): it keeps what it is given and shows no ads.
package com.erasuper.common;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EraSuper {
    public interface AdsEventInterface {
        void onEvent(String name, Map params);
    }

    public static String appId;
    public static boolean unityAdsCallBack;
    /** The activity lifecycle calls handed on, as "onResume" and so on. */
    public static final List<String> lifecycle = new ArrayList<>();

    public static void setUnityAdsCallBack() {
        unityAdsCallBack = true;
    }

    public static void init(Context context, String appId, String puid, AdsEventInterface eventInterface) {
        EraSuper.appId = appId;
        eventInterface.onEvent("ads_init", null);
    }

    public static void onStart(Activity activity) {
        lifecycle.add("onStart");
    }

    public static void onResume(Activity activity) {
        lifecycle.add("onResume");
    }

    public static void onPause(Activity activity) {
        lifecycle.add("onPause");
    }

    public static void onStop(Activity activity) {
        lifecycle.add("onStop");
    }

    public static void onDestroy(Activity activity) {
        lifecycle.add("onDestroy");
    }
}
