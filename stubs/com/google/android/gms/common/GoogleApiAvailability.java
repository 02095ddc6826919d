// Plain stand-in for Google Play services' availability check (not served here).
package com.google.android.gms.common;

import android.content.Context;

/**
 * Play services count as present unless a test sets {@link #available} false.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    public static boolean available = true;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the flag, not the device as the library does.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
