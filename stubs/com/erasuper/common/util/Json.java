// Stand-in for the ads library's Json helper (com.erasuper.common.util): a small working replacement written for this project.
package com.erasuper.common.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Json {
    /** The map as a JSON object text. */
    public static String mapToJsonString(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }

    /** The top-level values of a JSON object text, each as text. */
    public static Map<String, String> jsonStringToMap(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.isNull(key) ? null : json.getString(key));
        }
        return map;
    }
}
