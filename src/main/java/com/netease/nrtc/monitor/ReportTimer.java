package com.netease.nrtc.monitor;

/**
 * Ticks of the statistics monitor since its last reset.
 */
final class ReportTimer {
    private int ticks;

    void tick() {
        ticks++;
    }

    void reset() {
        ticks = 0;
    }
}
