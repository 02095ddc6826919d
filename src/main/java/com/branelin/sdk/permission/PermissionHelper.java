/*
 * Static helpers shared by the permission flow: flags kept as booleans in the PREFS_NAME
 * preferences file, mappings from numeric request types to names and localized messages, runtime
 * permission checks, a probe that tests whether a directory can be written, and a reflection tweak
 * for AlertDialog text. The type codes 1, 2, 4, 8, 16 and 32 are matched with ==, so a value that
 * combines several of them falls to each method's default branch. currentPermission is one
 * process-wide slot that setPermissionBean overwrites.
 */
package com.branelin.sdk.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.base.util.LogUtil;
import com.base.util.ResourceUtil;
import com.base.util.io.FileUtils;
import com.base.util.io.PreferencesUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

public class PermissionHelper {
    /**
     * Every flag reader and writer here uses this file name with one of the keys below; readers
     * default to false and the setters here only write true.
     */
    public static String PREFS_NAME = "sdk_game_info";
    public static String KEY_ASK_ONCE = "isAskOnce";
    public static String KEY_UPLOAD_IMG_ASKED = "isUploadImgAsked";
    public static String KEY_ACCOUNT_ASKED = "isAccountAsked";
    public static String KEY_SHOOT_ASKED = "isShootAsked";
    public static String KEY_HAS_REFUSED = "isHasRefused";
    public static String KEY_SETTING = "setting";
    public static String KEY_RETRY = "retry";
    public static String KEY_CANCEL = "cancel";

    /**
     * Holds one bean for the whole process; a new setPermissionBean call replaces the previous
     * one.
     */
    public static PermissionBean currentPermission;

    public static PermissionBean getPermissionBean(){
        return currentPermission;
    }

    public static void setPermissionBean(PermissionBean permissionBean) {
        PermissionHelper.currentPermission = permissionBean;
    }

    /**
     * Returns defaultValue when the key is absent or the lookup throws; a key present with a null value
     * returns null. The cast is unchecked, so a wrong T surfaces as ClassCastException where the
     * caller uses the result.
     */
    public static <T> T getMetaData(Context context, String key, T defaultValue){
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, which falls through to
            // defaultValue.
            Bundle bundle = app.metaData;
            if (bundle != null && bundle.containsKey(key)) {
                return (T) bundle.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static boolean isShootAskedForType(Context context, int type){
        // Only type 16 consults the stored shoot flag; every other type answers false.
        if (type == 16){
            return isShootAsked(context);
        }
        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Since supportsRuntimePermission returns true, only the ContextCompat branch runs as the
        // code stands.
        if (!supportsRuntimePermission(context)) {
            PackageManager packageManager = context.getPackageManager();
            final int perm = packageManager.checkPermission(permission,
                    context.getPackageName());
            return perm == PackageManager.PERMISSION_GRANTED;
        } else {
            int result = ContextCompat.checkSelfPermission(context, permission);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static String getObbDir(Context context) {
        // Builds <external storage>/Android/obb/<package name>; the path is returned even if
        // mkdirs fails or throws.
        String obbDirStr = Environment.getExternalStorageDirectory().toString()
                + File.separator + "Android" + File.separator + "obb"
                + File.separator + context.getPackageName();
        File obbDir;
        try {
            obbDir = new File(obbDirStr);
            obbDir.mkdirs();
        } catch (Exception e) {
        }
        return obbDirStr;
    }

    public static String permissionTypeName(int type) {
        // Only 1, 2 and 4 have names; 8, 16, 32 and anything else give "unknown".
        if (type == 4) {
            return "img";
        } else if (type == 1) {
            return "visitor";
        } else if (type == 2) {
            return "obb";
        }
        return "unknown";
    }

    public static String stackTraceToString(Throwable e) {
        if (e == null) {
            // Returns a marker string for null instead of throwing, so callers can log the result
            // directly.
            return "null throwable";
        }
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static String joinPermissions(String[] permissions) {
        if (permissions != null && permissions.length != 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < permissions.length; i++) {
                // Names are concatenated with no separator, in array order: {"a.X","b.Y"} gives
                // "a.Xb.Y" and the reverse order gives a different key; null or empty input gives
                // "". PermissionDelegateFragment relies on this for its callback keys.
                builder.append(permissions[i]);
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * 让AlertDialog的标题和内容可以多行显示
     */
    public static void setDialogMultiLine(Context context, Dialog dialog) {
        try {
            // Reads the private mAlert field of android.app.AlertDialog and the message and title
            // views inside it; any missing field, other dialog class or null view throws into the
            // catch below, and a failure on the title leaves the message change in place.
            Field alertField = AlertDialog.class.getDeclaredField("mAlert");
            alertField.setAccessible(true);
            Object alert = alertField.get(dialog);
            Field messageField = alert.getClass().getDeclaredField("mMessageView");
            messageField.setAccessible(true);
            ((TextView) messageField.get(alert)).setSingleLine(false);
            Field titleField = alert.getClass().getDeclaredField("mTitleView");
            titleField.setAccessible(true);
            ((TextView) titleField.get(alert)).setSingleLine(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getPermissionMessage(Context context, int type) {
        String message = "";
        // The message is a shared lead-in line followed by \r\n and the text for the type; unknown
        // types reuse the load-game text of type 2.
        message = ResourceUtil.getResourceString(context, "branelin_permission_for") + "\r\n";
        if (type == 1) {
            message += ResourceUtil.getResourceString(context, "branelin_permission_for_visitor_login");
        } else if (type == 2) {
            message += ResourceUtil.getResourceString(context, "branelin_permission_for_load_game");
        } else if (type == 4) {
            message += ResourceUtil.getResourceString(context, "branelin_permission_for_kefu_send_pic");
        } else if (type == 8) {
            message += ResourceUtil.getResourceString(context, "branelin_permission_for_select_account");
        } else if (type == 16) {
            message += ResourceUtil.getResourceString(context, "branelin_permission_for_save_shoot");
        } else if (type == 32) {
            message += ResourceUtil.getResourceString(context, "branelin_permission_for_force_update");
        } else {
            message += ResourceUtil.getResourceString(context, "branelin_permission_for_load_game");
        }
        return message;
    }

    public static boolean isNotObbType(int type) {
        return type != 2;
    }

    /**
     * 是否需要动态申请权限
     */
    public static boolean supportsRuntimePermission(Context context) {
        // Hard-wired to true, so isPermissionGranted reaches its trailing return true only if this
        // changes.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isPermissionGranted(Context context, String permission) {
        if (supportsRuntimePermission(context)) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static boolean isPermissionExempt(Context context) {
        // isPermissionExempt and isPermissionBlocked both answer false for every context.
        return false;
    }

    public static boolean isPermissionBlocked(Context context) {
        return false;
    }

    public static boolean isAskOnce(Context context) {
        // Reads the flag that PermissionFix.requestPermission sets before its first real request.
        return PreferencesUtil.getBoolean(context, PREFS_NAME, KEY_ASK_ONCE, false);
    }

    /**
     * 往目录写测试文件，检查写入是否因权限被拒绝
     *
     * @return true写入因权限被拒绝; 其他情况false
     */
    public static boolean isWriteDenied(Context context, String directory) {
        FileWriter fw = null;
        try {
            // The probe appends "123" to a file named 111 in the directory; with "/sdcard/game"
            // the file is /sdcard/game/111, and the finally block deletes it whether or not the
            // write worked.
            FileUtils.makeDirs(directory);
            if (!directory.endsWith("/"))
                directory += "/";
            fw = new FileWriter(directory + "111", true);
            fw.write("123");
            fw.close();
        } catch (Exception e) {
            LogUtil.e(e);
            // Only exception messages containing "Permission" or "denied" count as a denial; any
            // other failure, such as a full disk, returns false like a successful write.
            if (e.getMessage().contains("Permission") || e.getMessage().contains("denied")) {
                return true;
            }
            return false;
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
            File f = new File(directory + "111");
            if (f.exists()) {
                f.delete();
            }
        }
        return false;
    }

    public static String getPermissionTitle(Context context, String permission) {
        // The permission argument is not used, so every permission gets the same title.
        return ResourceUtil.getResourceString(context, "branelin_permission_title");
    }

    public static boolean isHasRefused(Context context) {
        return PreferencesUtil.getBoolean(context, PREFS_NAME, KEY_HAS_REFUSED, false);
    }

    public static void setHasRefused(Context context) {
        // Written by PermissionDelegateFragment when any permission in a result is refused.
        PreferencesUtil.putBoolean(context, PREFS_NAME, KEY_HAS_REFUSED, true);
    }

    public static boolean isUploadImgAsked(Context context) {
        return PreferencesUtil.getBoolean(context, PREFS_NAME, KEY_UPLOAD_IMG_ASKED, false);
    }


    public static boolean isAccountAsked(Context context) {
        return PreferencesUtil.getBoolean(context, PREFS_NAME, KEY_ACCOUNT_ASKED, false);
    }

    public static boolean isShootAsked(Context context) {
        return PreferencesUtil.getBoolean(context, PREFS_NAME, KEY_SHOOT_ASKED, false);
    }

    public static void setShootAsked(Context context) {
        PreferencesUtil.putBoolean(context, PREFS_NAME, KEY_SHOOT_ASKED, true);
    }


    /**
     * 是否可以显示权限申请内容
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean shouldShowRationale(Context context) {
        // Until a refusal has been recorded this returns true without asking the system; after
        // one, context must be an Activity and the answer comes from the system for
        // WRITE_EXTERNAL_STORAGE, whatever permission is being requested.
        if (!isHasRefused(context)) {
            return true;
        }
        Activity activity = (Activity) context;
        LogUtil.d("isUiCanShow111");
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
