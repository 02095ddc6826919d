/*
 * Task start info for a configuration change. It keeps the activity through BaseTaskStartInfo and
 * the new Configuration as given, read back unchanged by getConfiguration.
 */
package com.branelin.sdk.commond.Info;

import android.app.Activity;
import android.content.res.Configuration;

import com.branelin.sdk.task.BaseTaskStartInfo;

/**
 * An activity's onConfigurationChanged, handed on to the SDK.
 */
public class ActivityConfigurationChangeStartInfo extends BaseTaskStartInfo {
    private final Configuration configuration;

    public ActivityConfigurationChangeStartInfo(Activity activity, Configuration configuration) {
        super(activity);
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
