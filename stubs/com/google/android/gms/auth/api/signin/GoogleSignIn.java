// Plain stand-in for Google sign-in's entry point (not served here).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

/**
 * The last signed-in account is the one of the last successful sign-in result, until a sign-out.
 */
public class GoogleSignIn {
    /**
     * Memory only here; Play services keeps it across restarts.
     */
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }
}
