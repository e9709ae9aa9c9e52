/*
 * Wraps a string-keyed map of statistics and copies it into a JSONObject on demand, with create
 * building an instance from a raw map.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.utils.Checker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class RTCStats {

    private final Map<String, Object> values;

    public RTCStats() {
        this(new HashMap<String, Object>());
    }

    public RTCStats(Map<String, Object> values) {
        Checker.checkNotNull(values);
        // The map is stored as given, not copied, so later changes by the caller show up in
        // toJson.
        this.values = values;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    @Keep
    @CalledByNative
    static RTCStats create(Map map) {
        // The raw Map is accepted through an unchecked conversion, so a key that is not a String
        // fails only when toJson reads it.
        return new RTCStats(map);
    }
}
