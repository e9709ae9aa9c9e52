/*
 * Runnable that captures width, height, scale and frame rate, and when run passes all four
 * unchanged to engine.forwardStatEvent, so a stats callback can be posted and delivered later.
 */
package com.netease.nrtc.engine.impl;

final class VideoParamsTask implements Runnable {
    private final RtcEngineImpl engine;
    private final int width;
    private final int height;
    private final float scale;
    private final int frameRate;

    VideoParamsTask(RtcEngineImpl engine, int width, int height, float scale, int frameRate) {
        this.engine = engine;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.frameRate = frameRate;
    }

    @Override
    public void run() {
        engine.forwardStatEvent(width, height, scale, frameRate);
    }
}
