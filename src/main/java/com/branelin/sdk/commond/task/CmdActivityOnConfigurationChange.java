/*
 * Writes the activity's new configuration from the start info to the debug log, then finishes at
 * once with a null result. It changes no SDK state and never fails.
 */
package com.branelin.sdk.commond.task;

import com.base.util.LogUtil;
import com.branelin.sdk.commond.Info.ActivityConfigurationChangeStartInfo;
import com.branelin.sdk.task.BaseTask;

/**
 * Takes note of the game activity's configuration change.
 */
public class CmdActivityOnConfigurationChange extends BaseTask<ActivityConfigurationChangeStartInfo, Object> {
    @Override
    public String getTaskName() {
        return null;
    }

    @Override
    protected void onStart(ActivityConfigurationChangeStartInfo info, CallbackHelper helper) {
        LogUtil.d("testLog configuration changed:" + info.getConfiguration());
        helper.succeed(null);
    }
}
