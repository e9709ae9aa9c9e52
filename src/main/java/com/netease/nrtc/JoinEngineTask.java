package com.netease.nrtc;

import com.netease.nrtc.engine.rawapi.RtcConfig;

/**
 * Hands the channel's config to the engine's join, on the main thread.
 */
final class JoinEngineTask implements Runnable {
    private final NRtcImpl owner;
    private final RtcConfig config;

    JoinEngineTask(NRtcImpl owner, RtcConfig config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    public void run() {
        owner.joinEngine(config);
    }
}
