// Plain stand-in for Google Play services' Auth API entry point (not served here).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class Auth {
    public static final Auth GoogleSignInApi = new Auth();

    /** The sign-in result the host handed back (null without an intent); see {@link GoogleSignInResult#toIntent}. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return data == null ? null : GoogleSignInResult.fromIntent(data);
    }
}
