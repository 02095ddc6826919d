package com.branelin.sdk.permission;

import android.app.Activity;
import android.content.Context;

import com.branelin.sdk.permission.inteface.IPermRequestCallBack;
import com.branelin.sdk.permission.inteface.IPermRequestCallBackExt;
import com.branelin.sdk.permission.inteface.PermissionCallBack;

import java.util.List;

/**
 * One permission request; context must be an Activity.
 */
public class PermissionFactory {
    private final String[] permissions;

    private PermissionFactory(String[] permissions) {
        this.permissions = permissions;
    }

    public static PermissionFactory create(Context context, int requestCode, String... permissions) {
        return new PermissionFactory(permissions);
    }

    public void request(Context context, final IPermRequestCallBackExt callBack) {
        PermissionManager.requestPermissions((Activity) context, new PermissionCallBack() {
            @Override
            public void onGranted() {
                callBack.onGranted();
            }

            @Override
            public void onDenied(List<String> refusedPermissions) {
                callBack.onDenied();
            }
        }, permissions);
    }

    /**
     * The same request; callBack hears only of a grant.
     */
    public void askPermission(Activity activity, final IPermRequestCallBack callBack) {
        request(activity, new IPermRequestCallBackExt() {
            @Override
            public void onDenied() {
            }

            @Override
            public void onGranted() {
                callBack.onFinishPermissionAsk();
            }
        });
    }
}
