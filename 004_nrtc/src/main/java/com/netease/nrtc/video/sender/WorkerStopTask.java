/*
 * Releases the receiver's native state when stopWorker runs: it detaches the renderer, releases
 * the native video object, the native renderer wrapper and any EGL base, unbinds the thread
 * checker, then counts down the latch stopWorker waits on.
 */
package com.netease.nrtc.video.sender;

import java.util.concurrent.CountDownLatch;

final class WorkerStopTask implements Runnable {
    private final VideoReceiver receiver;
    private final CountDownLatch latch;

    WorkerStopTask(VideoReceiver receiver, CountDownLatch latch) {
        this.receiver = receiver;
        this.latch = latch;
    }

    @Override
    public final void run() {
        VideoReceiver receiverInstance = receiver;
        CountDownLatch latch = this.latch;
        receiverInstance.nativeVideo.setRenderer(0L);
        receiverInstance.nativeVideo.release();
        if (receiverInstance.nativeRenderer != null) {
            receiverInstance.nativeRenderer.release();
            receiverInstance.nativeRenderer = null;
        }

        if (receiverInstance.eglBase != null) {
            receiverInstance.eglBase.release();
            receiverInstance.eglBase = null;
        }

        receiverInstance.threadChecker.thread = null;
        latch.countDown();
    }
}
