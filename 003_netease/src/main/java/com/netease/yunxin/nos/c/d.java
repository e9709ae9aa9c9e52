package com.netease.yunxin.nos.c;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers of the NOS SDK that never throw: bad input gives null, 0 or no change.
 */
public class d {

    public static JSONArray b(String json) {
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject a(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static void a(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // a null key is left out
        }
    }

    public static String c(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public static int a(JSONObject json, String key) {
        return json.optInt(key);
    }

    public static long b(JSONObject json, String key) {
        return json.optLong(key);
    }
}
