/*
 * Permission result that PermissionFactory.request gives to its caller, without the list of
 * refused permissions.
 */
package com.branelin.sdk.permission.inteface;

public interface IPermRequestCallBackExt {
    void onDenied();

    void onGranted();
}
