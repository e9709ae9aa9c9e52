package com.netease.nrtc.video.channel;

import java.util.concurrent.CountDownLatch;

/**
 * Wraps a task posted by HandlerQueue.runAndWait so that finishing it counts down the latch the
 * caller waits on.
 */
final class LatchedRunnable implements Runnable {
    private final Runnable task;
    private final CountDownLatch latch;

    LatchedRunnable(Runnable task, CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void run() {
        HandlerQueue.runThenCountDown(this.task, this.latch);
    }
}
