/*
 * Contract for data that can present itself both as a JSON object and as a key-value map.
 */
package com.branelin.core.transform;

import java.util.Map;

import org.json.JSONObject;

/**
 * Data that can be handed on as JSON or as a map.
 */
public interface BranelinTransformSourceAction {
    JSONObject toJson();

    Map<String, Object> toMap();
}
