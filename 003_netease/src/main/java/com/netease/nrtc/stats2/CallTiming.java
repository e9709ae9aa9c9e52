/*
 * Holds three call-setup timestamps that its owner fills in, and derives non-negative durations
 * from them. When pending is set, populate adds the signalling and connect durations to the report
 * once.
 */
package com.netease.nrtc.stats2;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallTiming implements JsonReporter {
    // 是否待上报
    public boolean pending = false;

    // 开始时间
    public long startTime;
    // 信令完成时间
    public long signalTime;
    // 连接完成时间
    public long connectedTime;

    // 信令耗时: 开始到信令完成的时间
    public int getSignallingTime() {
        // Each difference is cast to int and then clamped, so a stage not yet reached gives 0. For
        // example, signalTime still 0 while startTime is set would otherwise be negative.
        return Math.max((int) (signalTime - startTime), 0);
    }

    // 接通耗时: 信令完成到连接完成的时间
    public int getConnectTime() {
        return Math.max((int) (connectedTime - signalTime), 0);
    }

    // 开始到连接完成的总耗时
    public int getTotalTime() {
        return Math.max((int) (connectedTime - startTime), 0);
    }

    @Override
    public void populate(JSONObject top) throws JSONException {
        if (pending) {
            // Clearing the flag first means each setting of pending yields one report; later calls
            // add nothing.
            pending = false;
            // 信令耗时
            top.put("signalling_time", getSignallingTime());
            // 接通耗时
            top.put("connect_time", getConnectTime());
        }
    }
}
