/*
 * Runnable that passes a wrapped Runnable and a CountDownLatch to VideoSender.runAndCountDown when
 * run, so work and latch travel together.
 */
package com.netease.nrtc.video.sender;

import java.util.concurrent.CountDownLatch;

final class LatchedRunnable implements Runnable {

    private final Runnable runnable;
    private final CountDownLatch latch;

    LatchedRunnable(Runnable runnable, CountDownLatch latch) {
        this.runnable = runnable;
        this.latch = latch;
    }

    @Override
    public void run() {
        VideoSender.runAndCountDown(runnable, latch);
    }
}
