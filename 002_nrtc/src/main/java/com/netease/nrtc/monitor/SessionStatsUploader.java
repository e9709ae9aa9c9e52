/*
 * Runnable that hands one JSON report string to its monitor's upload method, so the upload runs on
 * whichever thread runs it.
 */
package com.netease.nrtc.monitor;

final class SessionStatsUploader implements Runnable {
    private final StatisticsMonitor monitor;
    private final String json;

    SessionStatsUploader(StatisticsMonitor monitor, String json) {
        this.monitor = monitor;
        this.json = json;
    }

    @Override
    public void run() {
        monitor.upload(json);
    }
}
