/*
 * Builds a new JSON object of the device's OS, version, API level, brand, model, default locale
 * and Puid on each call; nothing is cached.
 */
package com.branelin.sdk.config;

import android.content.Context;
import android.os.Build;

import com.base.id.Puid;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's facts, sent with the online-parameter request.
 */
public class DeviceConfigManager {
    private static final DeviceConfigManager INSTANCE = new DeviceConfigManager();

    public static DeviceConfigManager getInstance() {
        return INSTANCE;
    }

    public JSONObject getDeviceInfo(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("os", "android");
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("api_level", Build.VERSION.SDK_INT);
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        // Locale.toString form: for example en_US, or just en when no country is set.
        info.put("language", Locale.getDefault().toString());
        // The same Puid source that CmdAppinit stores, read again through the given context.
        info.put("puid", Puid.getPuid(context));
        return info;
    }
}
