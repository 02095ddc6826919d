/*
 * Start info for an analytics event: its name and a raw Map of attributes, both held as given.
 * Unlike the other infos, it passes no context to BaseTaskStartInfo.
 */
package com.branelin.sdk.commond.Info;

import com.branelin.sdk.task.BaseTaskStartInfo;

import java.util.Map;

/**
 * An analytics event: its name and attributes.
 */
public class LogAnalyzeEventStartInfo extends BaseTaskStartInfo {
    private final String eventName;
    private final Map eventData;

    public LogAnalyzeEventStartInfo(String eventName, Map eventData) {
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public String getEventName() {
        return eventName;
    }

    public Map getEventData() {
        return eventData;
    }
}
