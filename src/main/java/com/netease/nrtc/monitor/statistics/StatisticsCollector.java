package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One part of a statistics report: it writes its section into the report being built.
 */
public interface StatisticsCollector {
    void fill(JSONObject report) throws JSONException;
}
