/*
 * Carries one network quality report off the media callback: onNetQualityChange queues this task
 * on BackgroundExecutor, and reportNetQuality later checks that the channel is running before
 * posting the values to the app.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.stats.NetStatInfo;

/**
 * Runs forwardNetStat with the uid, quality and net stats captured at construction.
 */
final class NetQualityChangeTask implements Runnable {
    private final RtcEngineImpl engine;
    private final long uid;
    private final int quality;
    /**
     * Once the channel is running, reportNetQuality copies this object's values and recycles it,
     * so nothing may read it after run.
     */
    private final NetStatInfo netStatInfo;
    NetQualityChangeTask(RtcEngineImpl engine, long uid, int quality, NetStatInfo netStatInfo) {
        this.engine = engine;
        this.uid = uid;
        this.quality = quality;
        this.netStatInfo = netStatInfo;
    }

    @Override
    public void run() {
        engine.forwardNetStat(uid, quality, netStatInfo);
    }
}
