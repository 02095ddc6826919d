// Stand-in for the com.base utility library's HeaderManager: a small working replacement written for this project.
package com.base.network;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The headers every SDK request carries.
 */
public class HeaderManager {
    private static final HeaderManager instance = new HeaderManager();
    private final Map<String, String> headers = new ConcurrentHashMap<>();

    public static HeaderManager getInstance() {
        return instance;
    }

    /** Sets a header; a null value removes it. */
    public void putHeader(String key, String value) {
        if (value == null) {
            headers.remove(key);
        } else {
            headers.put(key, value);
        }
    }

    /** A copy of the headers (no null values). */
    public Map<String, String> getHeadersMap() {
        return new HashMap<>(headers);
    }
}
