package com.netease.nrtc.video.channel;

/**
 * Runnable that releases a CaptureManager when run, as scheduled by
 * CaptureManager.registerReleaser.
 */
final class ReleaseTask2 implements Runnable {

    private final CaptureManager captureManager;

    ReleaseTask2(CaptureManager captureManager) {
        this.captureManager = captureManager;
    }

    @Override
    public void run() {
        captureManager.release();
    }
}
