/*
 * Tracks how many bytes this app's uid has received and sent since a baseline, using Android's
 * per-uid TrafficStats counters. The first update only records the baseline; each later update
 * adds the change since the previous read. reset clears the totals and returns to the unbaselined
 * state, so the next update records a new baseline.
 */
package com.netease.nrtc.monitor;

import android.net.TrafficStats;

import com.netease.nrtc.base.Trace;

import java.util.Locale;

public class TrafficMonitor {
    private long rxTotal;
    private long lastRx;
    private long currentRx;
    private long lastTx;
    private long currentTx;
    private boolean initialized = false;
    private int uid;
    @SuppressWarnings("unused")
    private int reserved = 0;
    private long txTotal;

    public TrafficMonitor() {
        uid = android.os.Process.myUid();
    }

    public void reset() {
        initialized = false;
        rxTotal = 0L;
        txTotal = 0L;
        lastRx = 0L;
        currentRx = 0L;
        lastTx = 0L;
        currentTx = 0L;
    }

    public void update() {
        if (!initialized) {
            lastRx = readRxBytes();
            lastTx = readTxBytes();
            initialized = true;
        } else {
            currentRx = readRxBytes();
            currentTx = readTxBytes();
            // If the previous read reported UNSUPPORTED, the total is set to UNSUPPORTED rather
            // than adding a delta.
            if (lastRx == TrafficStats.UNSUPPORTED) {
                rxTotal = TrafficStats.UNSUPPORTED;
            } else {
                rxTotal += (currentRx - lastRx);
            }
            if (lastTx == TrafficStats.UNSUPPORTED) {
                txTotal = TrafficStats.UNSUPPORTED;
            } else {
                txTotal += (currentTx - lastTx);
            }
            lastRx = currentRx;
            lastTx = currentTx;
        }
        // Logs the totals whenever the shared tick counter is a multiple of 30.
        if (ReportTicker.ticks % 30 == 0) {
            Trace.info("Monitor", String.format(Locale.US, "traffic monitor stats [rx traffic: %s kb, tx traffic: %s kb]", rxKb(), txKb()));
        }
    }

    private long readRxBytes() {
        return TrafficStats.getUidRxBytes(uid);
    }

    private long readTxBytes() {
        return TrafficStats.getUidTxBytes(uid);
    }

    /**
     * Whole kilobytes, truncated: 5000 bytes give 4.
     */
    private long txKb() {
        return txTotal / 1024;
    }

    private long rxKb() {
        return this.rxTotal / 1024;
    }
}
