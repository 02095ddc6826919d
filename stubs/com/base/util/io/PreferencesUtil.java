// Stand-in for the com.base utility library's PreferencesUtil: a small working replacement written for this project.
package com.base.util.io;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences access. The forms without a file name use the "base_preferences" file.
 */
public class PreferencesUtil {
    private static final String DEFAULT_FILE = "base_preferences";

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /** The stored string, or null. */
    public static String getString(Context context, String key) {
        return getString(context, DEFAULT_FILE, key, null);
    }

    public static String getString(Context context, String file, String key, String defaultValue) {
        return prefs(context, file).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        putString(context, DEFAULT_FILE, key, value);
    }

    public static void putString(Context context, String file, String key, String value) {
        prefs(context, file).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getBoolean(context, DEFAULT_FILE, key, defaultValue);
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defaultValue) {
        return prefs(context, file).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        putBoolean(context, DEFAULT_FILE, key, value);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        prefs(context, file).edit().putBoolean(key, value).apply();
    }

    public static void removeKey(Context context, String key) {
        prefs(context, DEFAULT_FILE).edit().remove(key).apply();
    }
}
