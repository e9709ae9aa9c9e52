/*
 * Lets a UidConsumer caller make a StatisticsMonitor pull one uid's raw voice, video and A/V sync
 * counters.
 */
package com.netease.nrtc.monitor;

import com.netease.nrtc.base.function.UidConsumer;

final class MonitorCollectTask implements UidConsumer {
    private final StatisticsMonitor monitor;

    MonitorCollectTask(StatisticsMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void accept(long ssrc) {
        this.monitor.collectAll(ssrc);
    }
}
