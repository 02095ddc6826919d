/*
 * Entry point for asking one permission at a time: it answers at once when the permission is
 * already held, otherwise marks in preferences that a request was made and hands the request to
 * PermissionManager. Also declares a result callback interface and an error-level logger.
 */
package com.branelin.sdk.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.base.util.LogUtil;
import com.base.util.io.PreferencesUtil;
import com.branelin.sdk.permission.inteface.PermissionCallBack;

public class PermissionFix {
    private static final String SEPARATOR = ":";

    private static final String TAG = PermissionFix.class.getName();

    public static void requestStoragePermission(final Context context, final PermissionCallBack callBack){
        requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, callBack);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermission(final Context context, final String permission, final PermissionCallBack callBack) {
        // When the permission is already granted, callBack hears it at once.
        if (PermissionHelper.isPermissionGranted(context, permission)) {
            callBack.onGranted();
            return;
        }

        if (!PermissionHelper.isAskOnce(context)) {
            // The ask-once flag is only ever set to true, so after the first ungranted request
            // PermissionHelper.isAskOnce stays true.
            PreferencesUtil.putBoolean(context, PermissionHelper.PREFS_NAME, PermissionHelper.KEY_ASK_ONCE, true);
        }
        // context must be an Activity here, or the cast throws ClassCastException.
        PermissionManager.requestPermissions((Activity) context, callBack, new String[]{permission});
    }

    public interface ResultCallBack{
        void onResult(boolean isSuccess);

        void onDenied();

        void onGranted();
    }


    static void logValue(Object value) {
        if (value == null) {
            // Logs at error level as TAG:value, writing the word null for a null value.
            LogUtil.e(TAG + SEPARATOR + "null");
            return;
        }
        LogUtil.e(TAG + SEPARATOR + value.toString());
    }
}
