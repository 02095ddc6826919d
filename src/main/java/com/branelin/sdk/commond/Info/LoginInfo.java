/*
 * Start info for CmdLogin: the context plus an optional account type. The one-argument constructor
 * leaves the type null, which is how the example game starts a login without naming a type.
 */
package com.branelin.sdk.commond.Info;

import android.content.Context;

import com.branelin.sdk.login.BaseAdditionAccount;
import com.branelin.sdk.task.BaseTaskStartInfo;

/**
 * CmdLogin's start info: the game's activity, and the login type it asks for, if any.
 */
public class LoginInfo extends BaseTaskStartInfo {
    private final BaseAdditionAccount.AccountType accountType;

    public LoginInfo(Context context) {
        this(context, null);
    }

    public LoginInfo(Context context, BaseAdditionAccount.AccountType accountType) {
        super(context);
        this.accountType = accountType;
    }

    public BaseAdditionAccount.AccountType getAccountType() {
        return accountType;
    }
}
