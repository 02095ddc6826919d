package com.branelin.sdk.commond.task;

import android.app.Activity;

import com.base.util.LogUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.BaseAdditionLoginManager;
import com.branelin.sdk.login.CommonLoginManager;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;

/**
 * Logout task that waits for SDK init. Once init finishes it logs the player out of the platform
 * they last logged in with and succeeds, or fails with the platform's error.
 */
public class CmdLogout extends SdkinitDependentSingleTask<BaseTaskStartInfo, Object> {

    @Override
    public String getTaskName() {
        return "CmdLogout";
    }

    @Override
    protected void onSdkinitFinish(BaseTaskStartInfo info, BaseTask<BaseTaskStartInfo, Object>.CallbackHelper helper) {
        LogUtil.e("testLog CmdLogout start:");
        // A null or non-Activity context fails with code 4, as in the login tasks.
        if (info.getContext() instanceof Activity) {
            CommonLoginManager.getInstance().logout((Activity) info.getContext(), new BaseAdditionLoginManager.AdditionLogoutListener() {
                @Override
                public void onSucceed() {
                    helper.succeed(null);
                }

                @Override
                public void onFail(BranelinSDKError error) {
                    helper.fail(error);
                }
            });
        } else {
            helper.fail(BranelinSDKError.newBuilder(4).message("contextError").build());
        }
    }

    @Override
    protected boolean onSdkinitError(BaseTaskStartInfo info, BranelinSDKError e) {
        return false;
    }
}
