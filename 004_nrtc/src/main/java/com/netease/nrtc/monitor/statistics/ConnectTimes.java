/*
 * Holds a call's start, connected and end timestamps and writes the signalling and connect
 * durations into a report JSON only while pending is set, clearing the flag so each value pair is
 * written once.
 */
package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话时间统计
 */

public final class ConnectTimes implements JsonWritable {

    public long startTime;
    public long connectedTime;
    public long endTime;
    public boolean pending = false;

    @Override
    public final void fillJson(final JSONObject jsonObject) throws JSONException {
        if (pending) {
            pending = false;
            jsonObject.put("signalling_time", getSignallingTime());
            jsonObject.put("connect_time", getConnectTime());
        }
    }

    public final int getSignallingTime() {
        // The difference is cast to int and clamped at zero, so an unset connectedTime of 0 with
        // startTime 5000 yields 0, not -5000.
        return Math.max((int) (connectedTime - startTime), 0);
    }

    public final int getConnectTime() {
        return Math.max((int) (endTime - connectedTime), 0);
    }

    public final int getTotalTime() {
        return Math.max((int) (endTime - startTime), 0);
    }

}
