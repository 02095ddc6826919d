// Plain stand-in for Google Play Games' entry point (not served here).
package com.google.android.gms.games;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Games {
    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static class GamesClient {
        /** Play Games' popups (sign-in greeting, achievements) would show over this view; none show here. */
        public void setViewForPopups(View view) {
        }
    }
}
