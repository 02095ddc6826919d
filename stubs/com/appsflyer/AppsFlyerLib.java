// Plain stand-in for the AppsFlyer attribution SDK (served only as an AAR): it registers nothing.
package com.appsflyer;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void unregisterConversionListener() {
    }
}
