package com.netease.nrtc.video.camera;

/**
 * Holds one int so setZoomIndex can run later on the executing thread.
 */
final class IntArgTask implements Runnable {

    private final Camera2Capturer capturer;

    private final int zoomIndex;

    IntArgTask(Camera2Capturer camera2Capturer, int zoomIndex) {
        this.capturer = camera2Capturer;
        this.zoomIndex = zoomIndex;
    }

    public final void run() {
        this.capturer.setZoomIndex(this.zoomIndex);
    }
}
