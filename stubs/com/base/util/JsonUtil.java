// Stand-in for the com.base utility library's JsonUtil: a small working replacement written for this project.
package com.base.util;

import org.json.JSONObject;

public class JsonUtil {
    /** The value of key as text, or defaultValue when the key is missing or null. */
    public static String getString(JSONObject json, String key, String defaultValue) {
        return json.isNull(key) ? defaultValue : json.optString(key);
    }
}
