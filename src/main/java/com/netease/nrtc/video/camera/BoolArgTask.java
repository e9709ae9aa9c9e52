package com.netease.nrtc.video.camera;

/**
 * Holds one flag so setFlashMode can run later on the executing thread.
 */
final class BoolArgTask implements Runnable {

    private final Camera2Capturer capturer;

    private final boolean isFlashOn;

    BoolArgTask(Camera2Capturer camera2Capturer, boolean isFlashOn) {
        this.capturer = camera2Capturer;
        this.isFlashOn = isFlashOn;
    }

    public final void run() {
        this.capturer.setFlashMode(this.isFlashOn);
    }
}
