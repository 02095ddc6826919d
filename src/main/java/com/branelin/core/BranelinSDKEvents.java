/*
 * Sends analytics events through the log-analyze task and builds on it a set of SDK log helpers.
 * These add module, submodule, log type and error fields to the event parameters. Player info is
 * logged as an event and also kept in preferences as a JSON array of recent entries. That second
 * step needs a context supplied earlier through setContextHolder. The context is held weakly, so
 * once it has been collected the preference step is skipped.
 */
package com.branelin.core;

import android.content.Context;
import android.os.Build;

import com.base.IPublic;
import com.base.util.StringUtil;
import com.base.util.io.PreferencesUtil;
import com.erasuper.common.util.Json;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.commond.Info.LogAnalyzeEventStartInfo;
import com.branelin.sdk.commond.task.CmdLogAnalyzeEvent;
import com.branelin.sdk.task.BaseTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BranelinSDKEvents implements IPublic {

    /**
     * Weak, so this static field does not keep the context alive; it is null until
     * setContextHolder runs.
     */
    private static WeakReference<Context> contextHolder;

    /**
     * 记录自定义事件的方法
     *
     * @param eventName  事件名称
     * @param attributes 事件的属性
     */
    public static void logCustomEvent(String eventName, Map<String, String> attributes) {
        // No listener is passed, so nothing about the event's outcome comes back to the caller.
        BaseTask.runTask(CmdLogAnalyzeEvent.class, new LogAnalyzeEventStartInfo(eventName, attributes), null);
    }

    public static void logPlayerInfo(String playerName, String playerId, int characterLevel, String serverName, String serverId) {
        // Returns early only when all four text values are blank; the level alone never causes an
        // event to be logged.
        if (StringUtil.isBlank(playerName) && StringUtil.isBlank(playerId) && StringUtil.isBlank(serverName) && StringUtil.isBlank(serverId)) {
            return;
        }
        Map<String, String> attributes = new HashMap<>();
        attributes.put("characterName", playerName);
        attributes.put("characterID", playerId);
        // The level is stored as text, for example 12 becomes "12", because the attribute map
        // holds only strings.
        attributes.put("characterLevel", String.valueOf(characterLevel));
        attributes.put("serverName", serverName);
        attributes.put("serverID", serverId);
        logCustomEvent("playerInfoUpload", attributes);
        // History is updated only after the event is logged, and only while a live context is
        // still held.
        if (null != contextHolder) {
            Context context = contextHolder.get();
            if (null != context) {
                String value = PreferencesUtil.getString(context, "player_info_key");
                JSONArray array;
                try {
                    if (!StringUtil.isBlank(value)) {
                        array = new JSONArray(value);
                    } else {
                        array = new JSONArray();
                    }
                    // Each entry is the string that Json.mapToJsonString returns, so the array
                    // holds strings, not nested objects.
                    array.put(Json.mapToJsonString(attributes));
                    // 只保留最近两条记录
                    if (array.length() > 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // JSONArray.remove exists only from API 19 (KITKAT), hence the version
                        // check. With one entry added per call, a stored array of 2 becomes 3 and
                        // drops its oldest entry, back to 2.
                        array.remove(0);
                    }
                    PreferencesUtil.putString(context, "player_info_key", array.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void logSDKError(String event, Map params, BranelinSDKError error, BranelinSDKModuleInfo moduleInfo) {
        // The error fields are merged into params first, then the type is set to error.
        logSDKEvent(event, parseError(params, error), moduleInfo, BranelinSDKLogType.error);
    }

    public static void logSDKEvent(String event, Map params, BranelinSDKModuleInfo moduleInfo) {
        // A null params is replaced with a new map; otherwise the puts below change the caller's
        // map in place.
        if (null == params) {
            params = new HashMap();
        }
        if (null != moduleInfo) {
            params.put("module", moduleInfo.getModule());
            params.put("subModule", moduleInfo.getSubModule());
        }
        logCustomEvent(event, params);
    }

    public static void logSDKEvent(String event, Map params, BranelinSDKModuleInfo moduleInfo, BranelinSDKLogType type) {
        if (null == params) {
            params = new HashMap();
        }
        if (null != moduleInfo) {
            params.put("module", moduleInfo.getModule());
            params.put("subModule", moduleInfo.getSubModule());
        }
        if (null != type) {
            // After adding the type key, this delegates to the three-argument overload, which puts
            // module and submodule again under the same keys.
            params.put("type", type.getName());
        }
        logSDKEvent(event, params, moduleInfo);
    }

    public static void logSDKInfo(String event, BranelinSDKModuleInfo moduleInfo) {
        // Passes null params, which the chain below replaces with a new map.
        logSDKInfo(event, null, moduleInfo);
    }

    public static void logSDKInfo(String event, Map params, BranelinSDKModuleInfo moduleInfo) {
        logSDKEvent(event, params, moduleInfo, BranelinSDKLogType.info);
    }

    public static void logSDKWarning(String event, Map params, BranelinSDKError error, BranelinSDKModuleInfo moduleInfo) {
        logSDKEvent(event, parseError(params, error), moduleInfo, BranelinSDKLogType.warning);
    }

    /**
     * Copies each error accessor into its own key. With no error, params pass through unchanged,
     * or as a new empty map if they were null.
     */
    private static Map parseError(Map params, BranelinSDKError error) {
        if (null == params) {
            params = new HashMap();
        }
        if (null != error) {
            params.put("errorDomain", error.getErrorDomain());
            params.put("domainCode", error.getDomainCode());
            params.put("domainMessage", error.getDomainMessage());
            params.put("clientCode", error.getClientCode());
            params.put("clientMessage", error.getClientMessage());
            params.put("exception", error.getException());
        }
        return params;
    }

    public static void setContextHolder(Context context) {
        // Replaces any earlier holder. It must be called before logPlayerInfo for the player
        // history to be saved.
        contextHolder = new WeakReference<>(context);
    }
}
