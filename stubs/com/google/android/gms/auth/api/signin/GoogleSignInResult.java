// Plain stand-in for Google sign-in's result (not served here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * The result that the sign-in screen hands back in its Intent: a status code (0 success) and the account.
 */
public class GoogleSignInResult {
    private final Status status;
    private final GoogleSignInAccount account;

    GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    /** The Intent a sign-in screen answers with: the player signed in as id (statusCode 0) or not (12501 cancel, ...). */
    public static Intent toIntent(int statusCode, String id, String idToken) {
        return new Intent().putExtra("status", statusCode).putExtra("id", id).putExtra("id_token", idToken);
    }

    public static GoogleSignInResult fromIntent(Intent data) {
        GoogleSignInResult result = new GoogleSignInResult(new Status(data.getIntExtra("status", 8), null),
                data.hasExtra("id") ? new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("id_token")) : null);
        if (result.isSuccess()) {
            GoogleSignIn.lastAccount = result.account;
        }
        return result;
    }

    public boolean isSuccess() {
        return status.getStatusCode() == 0;
    }

    public GoogleSignInAccount getSignInAccount() {
        return isSuccess() ? account : null;
    }

    public Status getStatus() {
        return status;
    }
}
