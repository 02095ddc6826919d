/*
 * Start info for a login of one type: the context and a boolean flag, set once at construction and
 * read back through getLoginFlag.
 */
package com.branelin.sdk.commond.Info;

import android.content.Context;

import com.branelin.sdk.task.BaseTaskStartInfo;

/**
 * Start info of a login with one given type: the activity and whether an unknown account may be created.
 */
public class SingleLoginTypeStartInfo extends BaseTaskStartInfo {
    private final boolean loginFlag;

    public SingleLoginTypeStartInfo(Context context, boolean loginFlag) {
        super(context);
        this.loginFlag = loginFlag;
    }

    public boolean getLoginFlag() {
        return loginFlag;
    }
}
