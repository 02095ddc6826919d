/*
 * Records an exit event with BranelinSDKEvents under module sdk and action exitgame, then succeeds
 * at once with a CmdExitGameFinish message. Closing the game is left to whoever receives that
 * result.
 */
package com.branelin.sdk.commond.task;

import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.sdk.commond.Info.ExitGameFinishMessage;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;

/**
 * Exit game: logs the exit and lets the game close.
 */
public class CmdExitGame extends BaseTask<BaseTaskStartInfo, ExitGameFinishMessage> {
    @Override
    public String getTaskName() {
        return "CmdExitGame";
    }

    @Override
    protected void onStart(BaseTaskStartInfo info, CallbackHelper helper) {
        BranelinSDKEvents.logSDKInfo("SDK_exitGame", new BranelinSDKModuleInfo("sdk", "exitgame"));
        helper.succeed(new ExitGameFinishMessage("CmdExitGameFinish"));
    }
}
