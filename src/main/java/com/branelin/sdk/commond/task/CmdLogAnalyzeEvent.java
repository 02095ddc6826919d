/*
 * Forwards the event name and event data held in LogAnalyzeEventStartInfo to JMData.onEvent when
 * the task starts. The task name it reports is null.
 */
package com.branelin.sdk.commond.task;

import com.base.log.JMData;
import com.branelin.sdk.commond.Info.LogAnalyzeEventStartInfo;
import com.branelin.sdk.task.BaseTask;

public class CmdLogAnalyzeEvent extends BaseTask<LogAnalyzeEventStartInfo, Object> {
    @Override
    public String getTaskName() {
        return null;
    }

    @Override
    protected void onStart(LogAnalyzeEventStartInfo params, BaseTask<LogAnalyzeEventStartInfo, Object>.CallbackHelper helper) {
        JMData.onEvent(params.getEventName(),params.getEventData());
    }
}
