/*
 * Runnable, posted to the monitor's own handler, that uploads a last report, resets the stats and
 * quits that handler's looper.
 */
package com.netease.nrtc.monitor;

final class MonitorStopTask implements Runnable {
    private final StatisticsMonitor monitor;

    MonitorStopTask(StatisticsMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        this.monitor.stopAndUpload();
    }
}
