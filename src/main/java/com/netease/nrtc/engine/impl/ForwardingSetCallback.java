/*
 * Adapter that receives encode-info updates from EncodeStatsUpdater and passes the raw Set
 * straight to engine.forwardSet on the calling thread.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.video.EncodeStatsUpdater;

import java.util.Set;

/**
 * 编码信息回调接口实现
 */
final class ForwardingSetCallback implements EncodeStatsUpdater.EncodeInfoListener {
    private final RtcEngineImpl engine;

    ForwardingSetCallback(RtcEngineImpl engine) {
        this.engine = engine;
    }

    @Override
    public void onUpdate(Set info) {
        engine.forwardSet(info);
    }
}
