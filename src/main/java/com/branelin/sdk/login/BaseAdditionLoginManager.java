/*
 * Contract each platform sign-in implements. Login, silent login and logout each answer through a
 * listener: login with the platform account, a failure or a cancel, and logout with success or
 * failure.
 */
package com.branelin.sdk.login;

import android.app.Activity;

import com.branelin.core.info.BranelinSDKError;

/**
 * A platform's sign-in (device, Google, OPPO, VIVO): it yields the platform account that the SDK server logs in with.
 */
public abstract class BaseAdditionLoginManager<Account extends BaseAdditionAccount> {

    public abstract void login(Activity activity, AdditionLoginListener<Account> listener);

    public abstract void loginSilently(Activity activity, AdditionLoginListener<Account> listener);

    public abstract void logout(Activity activity, AdditionLogoutListener listener);

    public interface AdditionLoginListener<Account extends BaseAdditionAccount> {
        void onSucceed(Account account);

        void onFail(BranelinSDKError error);

        void onCancel();
    }

    public interface AdditionLogoutListener {
        void onSucceed();

        void onFail(BranelinSDKError error);

        /** The platform has logged out: a success. */
        default void onLogout() {
            // Routes the platform's logout event into onSucceed, so implementers need to handle
            // only success and failure.
            onSucceed();
        }
    }
}
