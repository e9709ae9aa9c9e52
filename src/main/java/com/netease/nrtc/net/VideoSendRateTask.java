package com.netease.nrtc.net;

/**
 * Carries one video send rate change from the native thread; run() hands it to
 * notifyVideoSendRate.
 */
final class VideoSendRateTask implements Runnable {

    private final NetEngine owner;
    private final int kbps;
    private final int fps;
    private final float scale;

    VideoSendRateTask(NetEngine owner, int kbps, int fps, float scale) {
        this.owner = owner;
        this.kbps = kbps;
        this.fps = fps;
        this.scale = scale;
    }

    @Override
    public void run() {
        owner.notifyVideoSendRate(kbps, fps, scale);
    }
}
