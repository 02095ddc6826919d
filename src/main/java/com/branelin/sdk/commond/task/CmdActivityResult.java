/*
 * Passes an activity result to GoogleLoginManager and finishes with whether it was consumed there.
 */
package com.branelin.sdk.commond.task;

import android.app.Activity;

import com.branelin.sdk.commond.Info.ActivityResultInfo;
import com.branelin.sdk.login.google.GoogleLoginManager;
import com.branelin.sdk.task.BaseTask;

/**
 * Hands the game activity's onActivityResult on to Google sign-in, which ends there.
 */
public class CmdActivityResult extends BaseTask<ActivityResultInfo, Object> {
    @Override
    public String getTaskName() {
        return "CmdActivityResult";
    }

    @Override
    protected void onStart(ActivityResultInfo info, CallbackHelper helper) {
        // The && short-circuits, so without an Activity context GoogleLoginManager is never called
        // and handled is false.
        boolean handled = info.getContext() instanceof Activity && GoogleLoginManager.getInstance()
                .onActivityResult((Activity) info.getContext(), info.getRequestCode(), info.getResultCode(), info.getData());
        // Always succeeds: the Boolean result, not a failure, tells the caller whether the result
        // was claimed.
        helper.succeed(handled);
    }
}
