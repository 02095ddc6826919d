/*
 * Base for a BaseTask that must wait for SDK init, and home of the afterSdkinit gate that
 * SdkinitDependentSingleTask also uses. The gate reads CmdSdkinit.hadinitSucceed: if it is set,
 * work continues at once on the calling thread; if not, it runs CmdSdkinit with this task's
 * context and routes the result to a Dependent. Subclasses put their work in onSdkinitFinish and
 * decide in onSdkinitError whether an init failure ends the task.
 */
package com.branelin.sdk.commond.task;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.Info.SdkinitFinishMessage;
import com.branelin.sdk.commond.Info.SdkinitInfo;
import com.branelin.sdk.task.BaseTask;
import com.branelin.sdk.task.BaseTaskStartInfo;
import com.branelin.sdk.task.TaskResult;

/**
 * A task that runs once SDK init has succeeded, running SDK init first when it has not.
 */
public abstract class SdkinitDependentTask<StartInfo extends BaseTaskStartInfo, FinishMessage>
        extends BaseTask<StartInfo, FinishMessage> {

    protected abstract void onSdkinitFinish(StartInfo info, CallbackHelper helper);

    /**
     * @return true when the task handles the error itself; false fails the task with it
     */
    protected abstract boolean onSdkinitError(StartInfo info, BranelinSDKError error);

    @Override
    protected void onStart(StartInfo info, CallbackHelper helper) {
        afterSdkinit(info, new Dependent() {
            @Override
            public void onSdkinitFinish() {
                SdkinitDependentTask.this.onSdkinitFinish(info, helper);
            }

            @Override
            public void onSdkinitError(BranelinSDKError error) {
                if (!SdkinitDependentTask.this.onSdkinitError(info, error)) {
                    helper.fail(error);
                }
            }
        });
    }

    /**
     * The continuation afterSdkinit calls; it is kept package-private because only the two base
     * classes use it.
     */
    interface Dependent {
        void onSdkinitFinish();

        void onSdkinitError(BranelinSDKError error);
    }

    static void afterSdkinit(BaseTaskStartInfo info, final Dependent dependent) {
        // Fast path: once init has succeeded, no task is run and the Dependent is called
        // synchronously.
        if (CmdSdkinit.hadinitSucceed) {
            dependent.onSdkinitFinish();
            return;
        }
        // Only the start info's context is passed on; the second SdkinitInfo argument is null.
        runTask(CmdSdkinit.class, new SdkinitInfo(info.getContext(), null), new FinishListner<SdkinitFinishMessage>() {
            @Override
            public void onFinish(TaskResult<SdkinitFinishMessage> result) {
                if (result.isSuccess()) {
                    dependent.onSdkinitFinish();
                } else {
                    // The init error is passed on unchanged, so a failing task reports
                    // CmdSdkinit's own error.
                    dependent.onSdkinitError(result.getError());
                }
            }
        });
    }
}
