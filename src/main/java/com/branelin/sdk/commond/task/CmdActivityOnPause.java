/*
 * Forwards the game activity's pause to TeaAgent when CmdSdkinit.activeToutiao is set and the
 * start info's context is an Activity.
 */
package com.branelin.sdk.commond.task;

import android.app.Activity;

import com.ss.android.common.applog.TeaAgent;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;

/**
 * Hands the game activity's onPause on to Toutiao analytics, once SDK init has started it.
 */
public class CmdActivityOnPause extends BaseTask<BaseTaskStartInfo, Object> {
    @Override
    public String getTaskName() {
        return null;
    }

    @Override
    protected void onStart(BaseTaskStartInfo info, CallbackHelper helper) {
        if (CmdSdkinit.activeToutiao && info.getContext() instanceof Activity) {
            TeaAgent.onPause((Activity) info.getContext());
        }
        // Succeeds in every case, so a skipped forward (analytics off or a non-Activity context)
        // never fails the pause.
        helper.succeed(null);
    }
}
