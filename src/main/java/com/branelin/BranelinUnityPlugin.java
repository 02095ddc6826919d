/*
 * Holds one public static Activity, which stays null until something assigns it.
 */
package com.branelin;

import android.app.Activity;

/**
 * The Unity side of the SDK: a Unity game sets its activity here.
 */
public class BranelinUnityPlugin {
    public static Activity mActivity;
}
