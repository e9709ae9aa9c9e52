/*
 * Runnable that carries a scene value and, when run, sets it on the monitor's media info object.
 */
package com.netease.nrtc.monitor;

final class MonitorModeTask implements Runnable {
    private final StatisticsMonitor monitor;
    private final int mode;

    MonitorModeTask(StatisticsMonitor monitor, int mode) {
        this.monitor = monitor;
        this.mode = mode;
    }

    @Override
    public void run() {
        this.monitor.applyMediaScene(this.mode);
    }
}
