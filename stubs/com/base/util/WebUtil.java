// Stand-in for the com.base utility library's WebUtil (request signing): a small working replacement written for this project.
package com.base.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WebUtil {
    /** Adds "sign" = encryptSHA256ReturnSign(json, "secret", "YOUR_SIGN_SECRET") to the object. */
    public static void encryptSHA256(JSONObject json) {
        try {
            json.put("sign", encryptSHA256ReturnSign(json, "secret", "YOUR_SIGN_SECRET"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sign rule (the stand-in server signs the same way): take the object's keys except "sign",
     * sorted, and join them as key=value with '&', then append '&' + secretName + '=' + secretValue.
     * The sign is the lower-case hex SHA-256 of that text's UTF-8 bytes. A value that is a JSON
     * object, or a string holding one (like an answer's "data"), is written as that object's JSON
     * text with "sign" left out at every level; other values as their plain text (null as "null").
     * Example: {"b":2,"a":"x","sign":"?"} signs "a=x&b=2&secret=S". Returns "" if hashing fails.
     */
    public static String encryptSHA256ReturnSign(JSONObject json, String secretName, String secretValue) {
        try {
            JSONObject body = (JSONObject) withoutSign(json);
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            Collections.sort(keys);
            StringBuilder text = new StringBuilder();
            for (String key : keys) {
                text.append(key).append('=').append(body.get(key)).append('&');
            }
            text.append(secretName).append('=').append(secretValue);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static Object withoutSign(Object value) throws JSONException {
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            try {
                value = new JSONObject((String) value);
            } catch (JSONException e) {
                return value;
            }
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject json = (JSONObject) value;
        JSONObject copy = new JSONObject();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!"sign".equals(key)) {
                copy.put(key, withoutSign(json.get(key)));
            }
        }
        return copy;
    }
}
