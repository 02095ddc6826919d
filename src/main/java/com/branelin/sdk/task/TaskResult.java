/*
 * Holds a task's outcome as either data or an error, chosen by which constructor builds it.
 */
package com.branelin.sdk.task;

import com.branelin.core.info.BranelinSDKError;

/**
 * The outcome of a task: its data, or the error it failed with.
 */
public class TaskResult<FinishMessage> {
    private FinishMessage data;
    private BranelinSDKError error;

    public TaskResult(FinishMessage data) {
        this.data = data;
    }

    public TaskResult(BranelinSDKError error) {
        this.error = error;
    }

    /**
     * Success is decided by the error alone, so a result built with null data still counts as a
     * success.
     */
    public boolean isFailed() {
        return error != null;
    }

    public boolean isSuccess() {
        return !isFailed();
    }

    public FinishMessage getData() {
        return data;
    }

    public BranelinSDKError getError() {
        return error;
    }
}
