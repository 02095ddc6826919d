/*
 * Reads the SDK's JSON configuration from an asset file once per process, caches it, and answers
 * lookups by the keys in ConfigName. Every getter goes through loadConfig, which uses
 * double-checked locking on a volatile field. A failed read or parse caches an empty JSONObject,
 * so later lookups return empty strings or defaults and the file is not read again. The game and
 * publisher getters copy selected keys into a map or JSONObject for callers.
 */
package com.branelin.sdk.config;

import android.content.Context;

import com.base.util.LogUtil;
import com.base.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK配置管理，管理配置文件读取相关
 */
public class SDKConfigManager {
	/**
	 * 配置支持的字段
	 */
	public enum ConfigName {
		KEY_GAMEID("game_id"),
		KEY_PUBLISHER("publisher"),
		KEY_DISTRIBUTOR("distributor"),
		KEY_TOUTIAO_MOBILE_APPID("toutiao_mobile_appid"),
		KEY_TOUTIAO_CHANNEL("toutiao_channel"),
		KEY_TOUTIAO_APPNAME("toutiao_appname"),
		KEY_OPPO_APPAPPSECRET("oppo_app_secret"),
		KEY_VIVO_APPID("vivo_appid"),
		KEY_GOOGLE_PLAY_GAMES_CLIENT_ID("google_play_games_client_id"),
		KEY_GOOGLE_PLAY_PUBLIC_KEY("google_play_public_key"),
		KEY_BUGLY_APPID("bugly_app_id"),
		KEY_APPSFLYER_KEY("appsflyer_dev_key"),
		KEY_AF_COLLECT_ANDROID_ID("af_collect_android_id"),
		KEY_DISABLE_LOGIN("disable_login"),
		KEY_SDK_SERVER_URL("sdk_server_url")
		;

		private String value;

		ConfigName(String value) {
			this.value = value;
		}

		/**
		 * Returns the JSON key name, which is what every lookup passes to the cached JSONObject.
		 */
		@Override
		public String toString() {
			return value;
		}
	}

	static final String configFileName = "sdkinfo.res";
	/**
	 * volatile lets the unsynchronised fast path in loadConfig see a fully built object once
	 * another thread has assigned it.
	 */
	private static volatile JSONObject cachedConfig;

	/**
	 * 获取config中指定key的配置值
	 */
	public static String getConfigValue(ConfigName key,Context context){
		// Only the first call, the one that loads the file, uses the context. If that call gets a
		// null context, the exception is caught inside loadConfig and an empty config is cached
		// for the rest of the process.
		JSONObject config=loadConfig(context);
		
		if(null==config){
			return null;
		}

		// optString returns "" for a key that is absent, so a missing setting comes back as "" and
		// not as null.
		return config.optString(key.toString());
	}

	public static String getConfigValueOrDefault(ConfigName key, Context context, String defaultValue) {
		String configValue = getConfigValue(key, context);
		// A missing key gives "", which counts as blank, so defaultValue is returned.
		return StringUtil.isBlank(configValue) ? defaultValue : configValue;
	}

	public static JSONArray getSdkInfoList(){
		JSONArray sdklist=new JSONArray();
		sdklist.put(new JSONObject(getSdkBaseInfo()));
		
		return sdklist;
	}
	
	public static boolean isConfigComplete(Context context){
		boolean result=true;
		// A null context reports the config as complete without checking any key. Otherwise game
		// id, publisher and distributor must all be nonblank.
		if(null==context){
			return result;
		}
		
		if (StringUtil.isBlank(getConfigValue(ConfigName.KEY_GAMEID, context))) {
			return false;
		}

		if (StringUtil.isBlank(getConfigValue(ConfigName.KEY_PUBLISHER, context))) {
			return false;
		}

		if (StringUtil.isBlank(getConfigValue(ConfigName.KEY_DISTRIBUTOR, context))) {
			return false;
		}
		return true;
	}

	/**
	 * 获取config中指定key的配置值
	 */
	public static boolean getConfigBoolean(ConfigName key,boolean defaultVal,Context context){
		boolean result=defaultVal;
		try {
			JSONObject config=loadConfig(context);
			
			if(null==config){
				return result;
			}
			
			// optBoolean accepts a JSON boolean or the strings "true" and "false". Any other
			// value, or a missing key, gives defaultVal.
			result=config.optBoolean(key.toString(),defaultVal);
			
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Get a map with the basic information of BranelinSDK.
	 */
	public static Map<String, Object> getSdkBaseInfo() {
		Map<String, Object> sdkBaseInfo = new HashMap<String, Object>();
		sdkBaseInfo.put("name", "BRANELIN_SDK");
		sdkBaseInfo.put("version", 1);
		return sdkBaseInfo;
	}
	
	/**
	 * 获取config中发布商相关配置值
	 */
	public static JSONObject getPublisherInfo(Context context){
		return new JSONObject(getPublisherInfoMap(context));
	}

	/**
	 * 获取config中游戏相关配置值
	 */
	public static JSONObject getGameInfo(Context context){
		JSONObject gameInfo =  new JSONObject();
		try {
			gameInfo.put("game_id", getConfigValue(ConfigName.KEY_GAMEID, context));
			gameInfo.put("publisher", getConfigValue(ConfigName.KEY_PUBLISHER, context));
			gameInfo.put("distributor", getConfigValue(ConfigName.KEY_DISTRIBUTOR, context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gameInfo;
	}

	/**
	 * 获取config中发布商相关配置值
	 */
	public static Map<String, Object> getPublisherInfoMap(Context context){
		Map<String,Object> pubinfo=new HashMap<String,Object>();

		pubinfo.put("publisher", getConfigValue(ConfigName.KEY_PUBLISHER, context));
		pubinfo.put("distributor", getConfigValue(ConfigName.KEY_DISTRIBUTOR, context));
		
		return pubinfo;
	}
	
	/**
	 * 载入config文件
	 */
	private static JSONObject loadConfig(Context context){
		if(null!=cachedConfig){
			return cachedConfig;
		}

		synchronized (SDKConfigManager.class) {
			// 防止在加锁的时候已经赋值
			if(null!=cachedConfig){
				return cachedConfig;
			}

			// A second check is needed inside the lock because another thread may have finished
			// loading while this one waited.
			LogUtil.e("testLoggetPropertyContent");

			StringBuilder configContentBuilder=new StringBuilder();

			try {
				InputStream in = null;
				try {
					in = context.getAssets().open(configFileName);

				} catch (Throwable e) {
				}

				// Fallback when the exact name cannot be opened: use the first file in the asset
				// root whose name starts with "sdkinfo.res", for example "sdkinfo.res.json".
				if (in == null) {
					context.getAssets().list("");
					String targetFileName = null;
					for (String fileName : context.getAssets().list("")) {
						if (fileName.startsWith(configFileName)) {
							targetFileName = fileName;
							break;
						}
					}

					// Throwing here sends control to the catch below, which caches an empty
					// config.
					if (targetFileName == null) {
						LogUtil.e("djtest not found configFile");
						throw new Exception("not found configFile");
					}
					in = context.getAssets().open(targetFileName);
				}

				BufferedReader br=new BufferedReader(new InputStreamReader(in));

				String line;
				// readLine drops line endings, so the lines are joined with no separator before
				// the JSON is parsed.
				while(null!=(line= br.readLine())){
					configContentBuilder.append(line);
				}
				br.close();

				String confContent=configContentBuilder.toString();

				cachedConfig=new JSONObject(confContent);

				LogUtil.e("testLoggetPropertyContent finish:"+confContent);
			} catch (Exception e) {

				LogUtil.e("testLoggetPropertyContent error");
				e.printStackTrace();
				// Caching an empty object means the file is not read again after a failure, and
				// every lookup falls back to "" or its default.
				cachedConfig=new JSONObject();
			}
		}

		return cachedConfig;
	}
}
