/*
 * Copies a JSONObject's top-level entries into a new HashMap, keeping nested values as they are; a
 * null object gives an empty map.
 */
package com.netease.nrtc.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        if (object != null) {
            try {
                Iterator<String> keysItr = object.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    Object value = object.get(key);
                    // JSON null arrives as the non-null JSONObject.NULL sentinel and is kept; a
                    // JSONException ends the copy early with what was gathered.
                    if (value != null) {
                        map.put(key, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
}
