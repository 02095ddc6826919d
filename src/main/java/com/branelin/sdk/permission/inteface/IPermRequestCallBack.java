/*
 * Grant-only callback used by PermissionFactory.askPermission; denials never reach it.
 */
package com.branelin.sdk.permission.inteface;

public interface IPermRequestCallBack {
    /**
     * Called when every asked permission is granted.
     */
    void onFinishPermissionAsk();
}
