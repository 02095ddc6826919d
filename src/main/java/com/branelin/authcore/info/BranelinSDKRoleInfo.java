/*
 * Carries a game role's identity and realm details as task start info, so one object can be handed
 * straight to a command task. The constructor fixes the role and realm fields, while chapter and
 * ext stay null until their setters are called.
 */
package com.branelin.authcore.info;

import android.content.Context;

import com.base.IPublic;
import com.branelin.sdk.task.BaseTaskStartInfo;

import java.util.Map;

public class BranelinSDKRoleInfo extends BaseTaskStartInfo implements IPublic {
    private String realmName;
    private String realmId;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String chapter;
    /**
     * Numeric extra attributes keyed by name. The setter stores the caller's map by reference, so
     * later changes to that map show through getExt.
     */
    private Map<String, Number> ext;

    /**
     * The arguments list the role fields before the realm fields, the reverse of the field order.
     * The context goes to the base start info.
     */
    public BranelinSDKRoleInfo(Context context, String roleId, String roleName, String roleLevel, String realmId, String realmName) {
        super(context);
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.realmId = realmId;
        this.realmName = realmName;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public void setExt(Map<String, Number> ext) {
        this.ext = ext;
    }

    public String getRealmName() {
        return realmName;
    }

    public Map<String, Number> getExt() {
        return ext;
    }

    public String getRealmId() {
        return realmId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getRoleName() {
        return roleName;
    }
}
