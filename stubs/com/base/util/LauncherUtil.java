// Stand-in for the com.base utility library's LauncherUtil: a small working replacement written for this project.
package com.base.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LauncherUtil {
    /** Records a launch: counts launches in the "base_launcher" preferences. */
    public static void onLauncher(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("base_launcher", Context.MODE_PRIVATE);
        prefs.edit().putInt("launch_count", prefs.getInt("launch_count", 0) + 1).apply();
    }
}
