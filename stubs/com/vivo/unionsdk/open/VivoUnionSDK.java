// Plain stand-in for the VIVO union SDK (sign-in, role report, pay): not the real service, which is not served here.
package com.vivo.unionsdk.open;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The player signed in on the device is {@link #openId} (null: the player cancels the sign-in). Payments answer
 * unpaid unless a test sets {@link #paid}. Role reports are kept.
 */
public class VivoUnionSDK {
    public static String openId = "vivo-player-1";
    public static boolean paid;
    public static final List<VivoRoleInfo> reports = new ArrayList<>();
    public static final List<VivoPayInfo> payments = new ArrayList<>();
    private static VivoAccountCallback accountCallback;

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    public static void login(Activity activity) {
        if (accountCallback == null) {
            return;
        }
        if (openId == null) {
            accountCallback.onVivoAccountLoginCancel();
        } else {
            accountCallback.onVivoAccountLogin("0", openId, "vivo-token-" + openId);
        }
    }

    public static void pay(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback) {
        payments.add(payInfo);
        callback.onVivoPayResult(payInfo.transNo, paid, paid ? "0" : "-1");
    }

    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        reports.add(roleInfo);
    }
}
