/*
 * Base for a SingleTask that needs SDK init. onStart goes through
 * SdkinitDependentTask.afterSdkinit, which calls onSdkinitFinish at once when init has already
 * succeeded, or after CmdSdkinit has run otherwise. On an init error, a subclass that returns true
 * from onSdkinitError keeps the task open and must finish it itself; otherwise the task fails with
 * that error.
 */
package com.branelin.sdk.commond.task;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.task.BaseTaskStartInfo;
import com.branelin.sdk.task.SingleTask;

/**
 * A queued task that runs once SDK init has succeeded, running SDK init first when it has not.
 */
public abstract class SdkinitDependentSingleTask<StartInfo extends BaseTaskStartInfo, FinishMessage>
        extends SingleTask<StartInfo, FinishMessage> {

    protected abstract void onSdkinitFinish(StartInfo info, CallbackHelper helper);

    /**
     * @return true when the task handles the error itself; false fails the task with it
     */
    protected abstract boolean onSdkinitError(StartInfo info, BranelinSDKError error);

    @Override
    protected void onStart(final StartInfo info, final CallbackHelper helper) {
        SdkinitDependentTask.afterSdkinit(info, new SdkinitDependentTask.Dependent() {
            @Override
            public void onSdkinitFinish() {
                SdkinitDependentSingleTask.this.onSdkinitFinish(info, helper);
            }

            @Override
            public void onSdkinitError(BranelinSDKError error) {
                if (!SdkinitDependentSingleTask.this.onSdkinitError(info, error)) {
                    helper.fail(error);
                }
            }
        });
    }
}
