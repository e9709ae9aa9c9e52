/*
 * Runnable holding one finished JSON report, which it posts over HTTP to the monitor's upload URL
 * when run.
 */
package com.netease.nrtc.monitor;

final class MonitorUploadTask implements Runnable {
    private final StatisticsMonitor monitor;
    private final String json;

    MonitorUploadTask(StatisticsMonitor monitor, String json) {
        this.monitor = monitor;
        this.json = json;
    }

    @Override
    public void run() {
        this.monitor.httpUpload(this.json);
    }
}
