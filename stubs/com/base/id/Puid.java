// Stand-in for the com.base utility library's Puid: a small working replacement written for this project.
package com.base.id;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Puid {
    /** A random id made on first use and kept in preferences, so it lasts for the app install. */
    public static synchronized String getPuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("base_puid", Context.MODE_PRIVATE);
        String puid = prefs.getString("puid", null);
        if (puid == null) {
            puid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("puid", puid).apply();
        }
        return puid;
    }
}
