package com.netease.nrtc.monitor;

/**
 * The statistics monitor's tick count (one tick every 2 s), which the CPU and memory monitors
 * read to sample their slower figures every 30 ticks.
 */
final class MonitorManager {
    static volatile int tickCount;

    private MonitorManager() {
    }
}
