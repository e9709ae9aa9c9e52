package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audio jitter buffer's settings, as the engine gives them each tick.
 */
public class AudioJbStatistics implements StatisticsCollector {
    private final JSONObject values = new JSONObject();

    public Builder builder() {
        return new Builder();
    }

    @Override
    public synchronized void fill(JSONObject report) throws JSONException {
        report.put("audio_jb", new JSONObject(values.toString()));
    }

    public class Builder {
        public Builder audioJbMode(int mode) {
            synchronized (AudioJbStatistics.this) {
                try {
                    values.put("mode", mode);
                } catch (JSONException ignored) {
                    // the key is a constant
                }
            }
            return this;
        }
    }
}
