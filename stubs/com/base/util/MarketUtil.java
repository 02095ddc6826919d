// Stand-in for the com.base utility library's MarketUtil: a small working replacement written for this project.
package com.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketUtil {
    /**
     * Opens market://details?id=packageName in the market app marketPackage. When that app is
     * missing and anyMarket is true, any app that handles the link is used instead.
     *
     * @return 0 when a market page was opened, -1 otherwise
     */
    public static int gotoMarket(Context context, String packageName, String marketPackage, boolean anyMarket) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(marketPackage);
        try {
            context.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException e) {
            if (!anyMarket) {
                return -1;
            }
        }
        try {
            context.startActivity(intent.setPackage(null));
            return 0;
        } catch (ActivityNotFoundException e) {
            return -1;
        }
    }
}
