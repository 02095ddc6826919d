// Plain stand-in for the Toutiao (TeaAgent) analytics SDK (not served here): it keeps what it is given.
package com.ss.android.common.applog;

import android.app.Activity;

public class TeaAgent {
    public static TeaConfigBuilder config;
    public static int resumed;

    public static void init(TeaConfigBuilder teaConfig) {
        config = teaConfig;
    }

    public static void onResume(Activity activity) {
        resumed++;
    }

    public static void onPause(Activity activity) {
        resumed--;
    }
}
