package com.netease.nrtc.monitor;

import com.netease.nrtc.base.callback.UidCallback;

final class MonitorCollectTask implements UidCallback {
    private final StatisticsMonitor monitor;

    MonitorCollectTask(StatisticsMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * The value received is passed to all three collectors as a uid.
     */
    @Override
    public void onUid(long ssrc) {
        this.monitor.collectAll(ssrc);
    }
}
