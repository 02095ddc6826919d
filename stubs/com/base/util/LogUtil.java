// Stand-in for the com.base utility library's LogUtil: a small working replacement written for this project.
package com.base.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
