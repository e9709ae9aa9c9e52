/*
 * Runnable that makes a StatisticsMonitor report its media info and then build and upload a report
 * at once.
 */
package com.netease.nrtc.monitor;

final class MonitorFlushTask implements Runnable {
    private final StatisticsMonitor monitor;

    MonitorFlushTask(StatisticsMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        this.monitor.forceUpload();
    }
}
