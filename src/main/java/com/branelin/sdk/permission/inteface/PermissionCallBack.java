/*
 * Raw permission result from PermissionManager, which PermissionFactory turns into the simpler
 * callback interfaces.
 */
package com.branelin.sdk.permission.inteface;

import java.util.List;

public interface PermissionCallBack {
    void onGranted();

    /**
     * @param refusedPermissions the permissions the player refused
     */
    void onDenied(List<String> refusedPermissions);
}
