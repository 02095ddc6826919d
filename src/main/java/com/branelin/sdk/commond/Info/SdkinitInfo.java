/*
 * Init start info holding the context and the configuration map, such as the one toMapContent
 * builds with its gameContentVersion key; the map is kept as passed.
 */
package com.branelin.sdk.commond.Info;

import android.content.Context;

import com.branelin.sdk.task.BaseTaskStartInfo;

import java.util.Map;

/**
 * SDK init's start info: the context and the game's configuration as a map.
 */
public class SdkinitInfo extends BaseTaskStartInfo {
    private final Map<String, Object> contentVersion;

    public SdkinitInfo(Context context, Map<String, Object> contentVersion) {
        super(context);
        this.contentVersion = contentVersion;
    }

    public Map<String, Object> getContentVersion() {
        return contentVersion;
    }
}
