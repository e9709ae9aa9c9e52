/*
 * Measures how long the audio session took to connect, as the gap between start() and
 * markConnected() on the elapsed-realtime clock. It writes that gap with the uid into the report's
 * "audio" section, and the figure stays -1 until both marks are set.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How long the audio session took to connect: from start() (the session begins) to
 * markConnected() (the server is reached); -1 while not measured.
 */
public class AudioStatistics implements StatisticsCollector {
    private long uid;
    private long startTime;
    private long connectTime;

    public void setUid(long uid) {
        this.uid = uid;
    }

    public synchronized void start() {
        startTime = SystemClock.elapsedRealtime();
        connectTime = 0;
    }

    public synchronized void markConnected() {
        connectTime = SystemClock.elapsedRealtime();
    }

    /**
     * Zero in either field means that mark is unset. Example: start at 1000 ms and connected at
     * 1350 ms gives 350; markConnected before any start gives -1.
     */
    public synchronized long getSignalElapsed() {
        return startTime == 0 || connectTime == 0 ? -1 : connectTime - startTime;
    }

    /**
     * Time since connected.
     */
    public synchronized long getConnectElapsed() {
        return connectTime == 0 ? -1 : SystemClock.elapsedRealtime() - connectTime;
    }

    /**
     * Narrows to int, so -1 stays -1.
     */
    public int getSignalOffset() {
        return (int) getSignalElapsed();
    }

    @Override
    public void fill(JSONObject report) throws JSONException {
        JSONObject audio = new JSONObject();
        audio.put("uid", uid);
        audio.put("signal_elapsed", getSignalElapsed());
        report.put("audio", audio);
    }
}
