/*
 * Defers a stop-capture request: when run, it passes the stored CountDownLatch to the owner's
 * stopCaptureInternal, so the stop executes on whichever thread runs the task.
 */
package com.netease.nrtc.video.capture.camera;

import java.util.concurrent.CountDownLatch;

final class AwaitLatchTask implements Runnable {
    private final CameraCapturer owner;
    private final CountDownLatch latch;

    AwaitLatchTask(CameraCapturer owner, CountDownLatch latch) {
        this.owner = owner;
        this.latch = latch;
    }

    @Override
    public final void run() {
        owner.stopCaptureInternal(latch);
    }
}
