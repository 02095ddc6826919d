/*
 * Collects game settings through chaining setters and turns them into a map for init.
 */
package com.branelin.core.info;

import com.base.IPublic;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's configuration for SDK init.
 */
public class BranelinSDKConfiguration implements IPublic {
    private String gameContentVersion;

    public BranelinSDKConfiguration setGameContentVersion(String gameContentVersion) {
        this.gameContentVersion = gameContentVersion;
        return this;
    }

    /**
     * Builds a fresh HashMap on each call with the single key "gameContentVersion". An unset
     * version is stored as a null value rather than left out.
     */
    public Map<String, Object> toMapContent() {
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("gameContentVersion", gameContentVersion);
        return content;
    }
}
