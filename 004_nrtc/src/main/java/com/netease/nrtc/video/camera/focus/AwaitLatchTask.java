/*
 * Runnable that, when run, hands its CountDownLatch to the capturer's awaitLatch, so that call
 * happens on whichever thread executes this task.
 */
package com.netease.nrtc.video.camera.focus;

import java.util.concurrent.CountDownLatch;

final class AwaitLatchTask implements Runnable {
    private final Camera1Capturer capturer;
    private final CountDownLatch latch;

    AwaitLatchTask(Camera1Capturer capturer, CountDownLatch latch) {
        this.capturer = capturer;
        this.latch = latch;
    }

    @Override
    public final void run() {
        this.capturer.awaitLatch(latch);
    }
}
