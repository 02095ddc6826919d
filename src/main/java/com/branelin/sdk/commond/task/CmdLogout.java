package com.branelin.sdk.commond.task;

import com.base.util.LogUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;

/**
 * Logout task that waits for SDK init. Once init finishes it only writes a log line and never
 * calls the helper back.
 */
public class CmdLogout extends SdkinitDependentSingleTask<BaseTaskStartInfo, Object> {

    @Override
    public String getTaskName() {
        return "CmdLogout";
    }

    @Override
    protected void onSdkinitFinish(BaseTaskStartInfo info, BaseTask<BaseTaskStartInfo, Object>.CallbackHelper helper) {
        LogUtil.e("testLog CmdLogout start:");
    }

    @Override
    protected boolean onSdkinitError(BaseTaskStartInfo info, BranelinSDKError e) {
        return false;
    }
}
