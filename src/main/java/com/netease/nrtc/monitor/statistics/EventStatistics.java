package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's events: when it started.
 */
public class EventStatistics implements StatisticsCollector {
    private final EventInfo info = new EventInfo();

    /**
     * Asked for when the session starts, which it marks.
     */
    public EventInfo getEventInfo() {
        info.startTime = System.currentTimeMillis();
        return info;
    }

    @Override
    public void fill(JSONObject report) throws JSONException {
        report.put("event", new JSONObject().put("start", info.startTime));
    }

    public static class EventInfo {
        public long startTime;
    }
}
