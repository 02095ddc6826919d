/*
 * Holds one login request option, whether to create an account, which stays false until
 * setCreateAccount changes it.
 */
package com.branelin.authcore.info;

import com.base.IPublic;

public class BranelinSDKLoginRequest implements IPublic {

    boolean createAccount = false;

    public boolean isCreateAccount() {
        return createAccount;
    }

    public void setCreateAccount(boolean createAccount) {
        this.createAccount = createAccount;
    }
}
