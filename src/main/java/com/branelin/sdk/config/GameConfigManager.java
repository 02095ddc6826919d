/*
 * Keeps the game-side settings for the running process: a role id and a game content version, plus
 * a report map built from them and the app's package details. One instance is shared by all
 * callers. setRoleId updates the in-memory id every time, but only a nonblank id is also stored in
 * preferences. That stored value is read back through getSavedRoleId, so it can differ from
 * getRoleId until setRoleId runs in this process. getConfigParams and getConfigJson read the
 * current state each time they are called.
 */
package com.branelin.sdk.config;

import android.content.Context;

import com.base.device.FingerInfo;
import com.base.log.JMData;
import com.base.util.StringUtil;
import com.base.util.io.PreferencesUtil;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameConfigManager {
	private GameConfigManager(){}
	
	/**
	 * The holder class is initialised on the first getInstance call, and the JVM's class
	 * initialisation creates INSTANCE exactly once, even when several threads call at the same
	 * time.
	 */
	private static class InstanceHolder{
		static GameConfigManager INSTANCE = new GameConfigManager();
	}
	
	public static GameConfigManager getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	final String prefFileName = "pref_game_config";
	final String roleIdKey = "role_id";
	
	/**
	 * Both fields start as "", so the getters return "" rather than null until a value is set.
	 */
	String gameContentVersion = "";
	String roleId = "";
	
	private void saveRoleId(Context context,String roleId){
		// A blank id is never stored, so an id saved earlier stays in preferences, while setRoleId
		// has still changed the in-memory roleId.
		if(StringUtil.isBlank(roleId)){
			return;
		}
		
		PreferencesUtil.putString(context, prefFileName, roleIdKey, roleId);
	}
	
	public String getSavedRoleId(Context context){
		// Returns "" when no id has been stored yet.
		return PreferencesUtil.getString(context, prefFileName, roleIdKey, "");
	}
	
	public void setRoleId(Context context,final String roleId){
		this.roleId = roleId;
		
		saveRoleId(context,roleId);
		JMData.setGlobalParam("cp_account_id", roleId);
		// The double-brace HashMap is an anonymous subclass holding the single entry roleId.
		BranelinSDKEvents.logSDKInfo("SDK_setRoleId", new HashMap(){{
			put("roleId",roleId);
		}}, new BranelinSDKModuleInfo("sdk", "gameconfig"));
	}

	/**
	 * 读取map参数中的gameContentVersion，仅当其为字符串时更新
	 */
	public void setGameContentVersion(Map<String, Object> gameConfig){
		if(null==gameConfig){
			return;
		}
		
		Object versionObj = gameConfig.get("gameContentVersion");
		// A non-String value, such as Integer 3, is ignored and the earlier version is kept; a
		// missing key is handled the same way.
		if(null!=versionObj && versionObj instanceof String){
			gameContentVersion=(String)versionObj;
		}
	}

	/**
	 * 获取当前游戏版本号
	 */
	public String getGameContentVersion(){
		return gameContentVersion;
	}
	
	/**
	 * 生成config，类型为JSONObject
	 */
	public JSONObject getConfigJson(Context context){
		return new JSONObject(getConfigParams(context));
	}
	
	/**
	 * 获取角色id
	 */
	public String getRoleId(){
		return roleId;
	}

	public Map<String, Object> getConfigParams(Context context){
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("game_version",getInstance().getGameContentVersion());
		String packageName = "";
		// With a null context the package entries stay "", giving for example {game_version: "",
		// package_name: "", package_version: ""}.
		if (context != null) {
			packageName = context.getPackageName();
		}
		result.put("package_name", packageName);
		String pkgVersionName = "";
		if (context != null) {
			pkgVersionName = FingerInfo.getFinger(context).getSelfvc();
		}
		result.put("package_version", pkgVersionName);
		return result;
	}
}
