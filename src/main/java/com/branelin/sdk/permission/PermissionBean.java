/*
 * Carries the settings of one permission request (whether it is forced, whether the SDK's own
 * window goes first, a numeric type and the permission name) and exports them as a map.
 */
package com.branelin.sdk.permission;

import java.util.HashMap;
import java.util.Map;

public class PermissionBean {
    private boolean force;
    private boolean sdkWindowFirst;
    private int type;
    private String permissionName;

    public void setType(int type) {
        this.type = type;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }

    public void setSdkWindowFirst(boolean sdkWindowFirst) {
        this.sdkWindowFirst = sdkWindowFirst;
    }

    public boolean isSdkWindowFirst() {
        return sdkWindowFirst;
    }

    public int getType() {
        return type;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public Map toMap(){
        // The map keys differ from the field names ("isForce", "isSdkWindowFirst"), and the
        // boolean and int values are boxed into an untyped HashMap.
        Map map = new HashMap();
        map.put("isForce", force);
        map.put("isSdkWindowFirst", sdkWindowFirst);
        map.put("type", type);
        map.put("permissionName", permissionName);
        return map;
    }
}
