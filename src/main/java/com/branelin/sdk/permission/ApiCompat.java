/*
 * Builds a uri another app can open for a local file, using the SDK's FileProvider on Android 7+
 * so that the intent carrying the uri can give its receiver read access.
 */
package com.branelin.sdk.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApiCompat {
    /**
     * The uri another app can open file with: from the SDK's FileProvider (authority
     * "<package>.branelin.fileprovider") on Android 7+, granting intent read access, else a file uri.
     */
    public static Uri getUriForFile(Intent intent, File file, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        // The grant goes on the same intent that will carry the content uri; without it the
        // receiving app cannot open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".branelin.fileprovider", file);
    }
}
