/*
 * Accumulates this app's received and sent bytes from the platform's per-uid counters, sampled
 * once per monitor pass. The first sample only stores a baseline, and each later one adds the
 * difference since the previous sample. reset() returns to the no-baseline state, so totals
 * restart from zero.
 */
package com.netease.nrtc.stats;

import android.net.TrafficStats;

import com.netease.nrtc.base.Trace;

import java.util.Locale;

public final class TrafficTracker {
    int uid;
    boolean initialized;
    long txTotal;
    long rxTotal;
    private int sampleCount;
    long lastRxBytes;
    long currentRxBytes;
    long lastTxBytes;
    long currentTxBytes;

    public TrafficTracker() {
        this.initialized = false;
        this.sampleCount = 0;

        // Counters are read for this process's uid.
        this.uid = android.os.Process.myUid();
    }

    final void sample() {
        if (!this.initialized) {
            this.lastRxBytes = TrafficStats.getUidRxBytes(this.uid);
            this.lastTxBytes = TrafficStats.getUidTxBytes(this.uid);
            this.initialized = true;
        } else {
            this.currentRxBytes = TrafficStats.getUidRxBytes(this.uid);
            this.currentTxBytes = TrafficStats.getUidTxBytes(this.uid);
            // -1 means the platform does not report per-uid traffic
            if (this.lastRxBytes == -1) {
                this.rxTotal = -1;
            } else {
                // Example: a previous reading of 1000 and a current reading of 1500 add 500 bytes.
                this.rxTotal += (this.currentRxBytes - this.lastRxBytes);
            }
            if (this.lastTxBytes == -1) {
                this.txTotal = -1;
            } else {
                this.txTotal += (this.currentTxBytes - this.lastTxBytes);
            }
            this.lastRxBytes = this.currentRxBytes;
            this.lastTxBytes = this.currentTxBytes;
        }

        // Uses the tick count MonitorTask bumps, logging on every 30th pass. Totals print as whole
        // kilobytes, so 2047 bytes shows as 1.
        if (TickCounter.ticks % 30 == 0) {
            Trace.info("Monitor", String.format(Locale.US, "traffic monitor stats [rx traffic: %s kb, tx traffic: %s kb]", (Long)(this.rxTotal / 1024), (Long)(this.txTotal / 1024)));
        }
    }

    final void reset() {
        this.initialized = false;
        this.txTotal = 0;
        this.rxTotal = 0;
        this.lastRxBytes = 0;
        this.currentRxBytes = 0;
        this.lastTxBytes = 0;
        this.currentTxBytes = 0;
    }

}
