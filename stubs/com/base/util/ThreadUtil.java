// Stand-in for the com.base utility library's ThreadUtil: a small working replacement written for this project.
package com.base.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    /** Always posts to the main Looper, even from the main thread, so the runnable runs later. */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
