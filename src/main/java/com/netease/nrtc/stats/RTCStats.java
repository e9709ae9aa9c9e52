/*
 * Wraps a string-keyed map of statistic values and copies each entry into a new JSONObject when
 * toJson is called.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class RTCStats {

    private final Map<String, Object> values;

    public RTCStats() {
        this(new HashMap<>());
    }

    public RTCStats(Map<String, Object> values) {
        Preconditions.checkNotNull(values);
        // Keeps the caller's map itself, so later changes to it appear in the next toJson.
        this.values = values;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * Takes a raw Map, so string keys are assumed without any compile-time check.
     */
    @Keep
    static RTCStats create(Map values) {
        return new RTCStats(values);
    }

}
