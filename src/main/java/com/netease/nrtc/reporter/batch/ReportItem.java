package com.netease.nrtc.reporter.batch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action of the user that ReportScheduler gathers: which (a ReportScheduler constant), on or
 * off, and when.
 */
public class ReportItem {
    private final int action;
    private final boolean on;
    private final long time = System.currentTimeMillis();

    public ReportItem(int action, boolean on) {
        this.action = action;
        this.on = on;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("action", ReportScheduler.getActionName(action));
        json.put("value", on ? 1 : 0);
        json.put("time", time);
        return json;
    }
}
