/*
 * Carries the Context a task is started with; the no-argument constructor leaves it null, so
 * getContext then returns null.
 */
package com.branelin.sdk.task;

import android.content.Context;

/**
 * The start info of a task: the context it runs with.
 */
public class BaseTaskStartInfo {
    private Context context;

    public BaseTaskStartInfo() {
    }

    public BaseTaskStartInfo(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
