// Stand-in for the com.base utility library's PackageUtil: a small working replacement written for this project.
package com.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PackageUtil {
    /** Whether installing apps from outside the market is allowed (the pre-Android 8 setting). */
    @SuppressWarnings("deprecation")
    public static boolean enableInstallNonMarketApps(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    /** Opens url in the app packageName, or in any app that handles it when that app is missing;
     * nothing opens when no app handles it. */
    public static void startAppWithUrl(Context context, String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(packageName);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(intent.setPackage(null));
            } catch (ActivityNotFoundException ignore) {
                LogUtil.e(ignore);
            }
        }
    }
}
