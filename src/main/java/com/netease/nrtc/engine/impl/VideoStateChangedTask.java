package com.netease.nrtc.engine.impl;

/**
 * Runs forwardUidEvent with the video state and the uid it concerns.
 */
final class VideoStateChangedTask implements Runnable {
    private final RtcEngineImpl engine;
    private final int state;
    private final long uid;
    VideoStateChangedTask(RtcEngineImpl engine, int state, long uid) {
        this.engine = engine;
        this.state = state;
        this.uid = uid;
    }

    @Override
    public void run() {
        engine.forwardUidEvent(state, uid);
    }
}
