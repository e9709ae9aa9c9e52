package com.netease.nrtc.video.camera;

/**
 * Holds one flag so setFlashMode can run later on the executing thread.
 */
final class BoolArgTask implements Runnable {

    private final Camera2Capturer capturer;

    private final boolean flag;

    BoolArgTask(Camera2Capturer camera2Capturer, boolean flag) {
        this.capturer = camera2Capturer;
        this.flag = flag;
    }

    public final void run() {
        this.capturer.setFlashMode(this.flag);
    }
}
