package com.netease.nrtc.utility.stats;

/**
 * Statistics as the engine reports them; the engine implements Callback and reports through StatisticsMonitor.
 */
public class StatsReporter {

    public interface Callback {
    }
}
