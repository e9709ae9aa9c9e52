package com.netease.nrtc.video.camera;

/**
 * Defers restartCapture to whichever thread runs this Runnable.
 */
final class StartTask implements Runnable {

    private final Camera2Capturer capturer;

    StartTask(Camera2Capturer camera2Capturer) {
        this.capturer = camera2Capturer;
    }

    public final void run() {
        this.capturer.restartCapture();
    }
}
