/*
 * Wraps an ApmStats object as an event for the cycle reporter. Its JSON payload is whatever
 * ApmStats.writeTo writes with the global application context, read when extraJson runs rather
 * than at construction.
 */
package com.netease.nrtc.metrics.apm;

import com.netease.nrtc.engine.impl.GlobalState;
import com.netease.nrtc.stats.ApmStats;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class ApmStatsEvent extends AbsEvent {
    private ApmStats apmStats;

    public ApmStatsEvent(ApmStats apmStats) {
        this.apmStats = apmStats;
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        apmStats.writeTo(GlobalState.appContext, json);
    }
}
