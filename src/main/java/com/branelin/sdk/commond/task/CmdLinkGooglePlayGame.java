/*
 * Binds a Google Play Games account to the current user with
 * CommonLoginManager.bindAdditionAccount and, on success, returns the current CommonAccount. The
 * start context must be an Activity; otherwise the task fails with code 4 contextError. A
 * cancelled bind fails with code 2 cancel, and bind errors are passed on unchanged.
 */
package com.branelin.sdk.commond.task;

import android.app.Activity;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.BaseAdditionAccount;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.login.account.CommonAccount;
import com.branelin.sdk.login.account.CommonAccountManager;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;

public class CmdLinkGooglePlayGame extends SdkinitDependentTask<BaseTaskStartInfo, CommonAccount> {
    public CmdLinkGooglePlayGame() {
    }

    public String getTaskName() {
        return "CmdLinkGooglePlayGame";
    }

    protected boolean onSdkinitError(BaseTaskStartInfo startInfo, BranelinSDKError error) {
        return false;
    }

    protected void onSdkinitFinish(BaseTaskStartInfo startInfo, BaseTask.CallbackHelper helper) {
        if (startInfo.getContext() != null && startInfo.getContext() instanceof Activity) {
            final Activity activity = (Activity)startInfo.getContext();
            CommonLoginManager.getInstance().bindAdditionAccount(activity, BaseAdditionAccount.AccountType.googlePlayGame, new CommonLoginManager.BindAccountListener() {
                public void onBindSucceed() {
                    // The result is whatever CommonAccountManager reports as current once the bind
                    // has succeeded; the bind callback itself delivers no account.
                    helper.succeed(CommonAccountManager.getInstance(activity).getCurrentAccount());
                }

                public void onBindFail(BranelinSDKError error) {
                    helper.fail(error);
                }

                public void onBindCancel() {
                    helper.fail(BranelinSDKError.newBuilder(2).message("cancel").build());
                }
            });
        } else {
            helper.fail(BranelinSDKError.newBuilder(4).message("contextError").build());
        }

    }
}
