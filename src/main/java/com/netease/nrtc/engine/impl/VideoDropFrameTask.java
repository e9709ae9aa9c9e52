/*
 * Keeps the three drop-frame values in final fields set at construction, so the engine receives
 * them unchanged whenever the task runs.
 */
package com.netease.nrtc.engine.impl;

/**
 * Runs forwardTripleEvent with the drop flag, long-time drop and type.
 */
final class VideoDropFrameTask implements Runnable {
    private final RtcEngineImpl engine;
    private final int flag;
    private final int longTimeDrop;
    private final int type;
    VideoDropFrameTask(RtcEngineImpl engine, int flag, int longTimeDrop, int type) {
        this.engine = engine;
        this.flag = flag;
        this.longTimeDrop = longTimeDrop;
        this.type = type;
    }

    @Override
    public void run() {
        // The constructor does not check the engine, so a null engine only fails here, as a
        // NullPointerException.
        engine.forwardTripleEvent(flag, longTimeDrop, type);
    }
}
