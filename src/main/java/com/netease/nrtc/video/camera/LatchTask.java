package com.netease.nrtc.video.camera;

import java.util.concurrent.CountDownLatch;

/**
 * Runs stopCaptureInternal on the executing thread so a waiter can block on the latch.
 */
final class LatchTask implements Runnable {

    private final Camera2Capturer capturer;

    private final CountDownLatch latch;

    LatchTask(Camera2Capturer camera2Capturer, CountDownLatch countDownLatch) {
        this.capturer = camera2Capturer;
        this.latch = countDownLatch;
    }

    public final void run() {
        this.capturer.stopCaptureInternal(this.latch);
    }
}
