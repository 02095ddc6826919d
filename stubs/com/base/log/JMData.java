// Stand-in for the com.base analytics library's JMData: a plain stand-in that keeps what it is given, written for this project.
package com.base.log;

import android.content.Context;

import com.base.log.config.JMConfiguration;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing is sent anywhere: events and global params are kept in memory.
 */
public class JMData {
    private static final List<Map.Entry<String, Map<?, ?>>> events = Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<?, ?>>>());
    private static final Map<String, String> globalParams = Collections.synchronizedMap(new HashMap<String, String>());
    private static JMConfiguration configuration;

    public static void init(Context context, JMConfiguration config) {
        configuration = config;
    }

    public static void onEvent(String name, Map<?, ?> params) {
        events.add(new AbstractMap.SimpleImmutableEntry<String, Map<?, ?>>(name, params));
    }

    public static void setGlobalParam(String key, String value) {
        globalParams.put(key, value);
    }

    /** The logged events as (name, params), oldest first. */
    public static List<Map.Entry<String, Map<?, ?>>> getEvents() {
        return events;
    }

    public static Map<String, String> getGlobalParams() {
        return globalParams;
    }
}
