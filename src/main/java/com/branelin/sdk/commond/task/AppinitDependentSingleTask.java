/*
 * Base for queued tasks that need app init. onStart checks CmdAppinit's static success flag and
 * goes straight to onAppinitFinish when it is set; otherwise it runs CmdAppinit first under this
 * task's name. Subclasses put their real work in onAppinitFinish and decide in onAppinitError
 * whether an init failure fails the task.
 */
package com.branelin.sdk.commond.task;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.Info.AppinitFinishMessage;
import com.branelin.sdk.commond.Info.AppinitInfo;
import com.branelin.sdk.task.BaseTaskStartInfo;
import com.branelin.sdk.task.SingleTask;
import com.branelin.sdk.task.TaskResult;

/**
 * A queued task that runs once app init has succeeded, running app init first when it has not.
 */
public abstract class AppinitDependentSingleTask<StartInfo extends BaseTaskStartInfo, FinishMessage>
        extends SingleTask<StartInfo, FinishMessage> {

    protected abstract void onAppinitFinish(StartInfo info, CallbackHelper helper);

    /**
     * @return true when the task handles the error itself; false fails the task with it
     */
    protected abstract boolean onAppinitError(StartInfo info, BranelinSDKError error);

    @Override
    protected void onStart(final StartInfo info, final CallbackHelper helper) {
        if (CmdAppinit.hadAppinitSucceed) {
            onAppinitFinish(info, helper);
            return;
        }
        runTask(CmdAppinit.class, new AppinitInfo(info.getContext(), getTaskName()), 0, new FinishListner<AppinitFinishMessage>() {
            @Override
            public void onFinish(TaskResult<AppinitFinishMessage> result) {
                // On success the task continues exactly as if init had already been done.
                if (result.isSuccess()) {
                    onAppinitFinish(info, helper);
                } else if (!onAppinitError(info, result.getError())) {
                    helper.fail(result.getError());
                }
            }
        });
    }
}
