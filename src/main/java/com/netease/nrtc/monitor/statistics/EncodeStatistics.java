package com.netease.nrtc.monitor.statistics;

import android.util.SparseArray;

/**
 * The encoded bitrate of each local video stream type, from the sizes of the frames sent over the
 * last two seconds; update() computes it, get() reads it in kbps.
 */
public class EncodeStatistics {
    private final SparseArray<RateCounter> rates = new SparseArray<>();

    public synchronized void add(int streamType, int bytes) {
        RateCounter rate = rates.get(streamType);
        if (rate == null) {
            rate = new RateCounter();
            rates.put(streamType, rate);
        }
        rate.add(bytes);
    }

    public synchronized void update() {
        for (int i = 0; i < rates.size(); i++) {
            rates.valueAt(i).update();
        }
    }

    public synchronized int get(int streamType) {
        RateCounter rate = rates.get(streamType);
        return rate == null ? 0 : (int) rate.getBitRate();
    }

    public synchronized void reset() {
        rates.clear();
    }
}
