/*
 * Start info for app init, carrying the context and a caller name; AppinitDependentSingleTask
 * passes its own task name here.
 */
package com.branelin.sdk.commond.Info;

import android.content.Context;

import com.branelin.sdk.task.BaseTaskStartInfo;

/**
 * App init's start info: the context and the name of the caller that starts it.
 */
public class AppinitInfo extends BaseTaskStartInfo {
    private final String name;

    public AppinitInfo(Context context, String name) {
        super(context);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
