/*
 * Runnable that hands its wrapped task and latch to VideoSender.runTask when run, so both can be
 * posted as one task.
 */
package com.netease.nrtc.video.sender;

import java.util.concurrent.CountDownLatch;

final class RunTask implements Runnable {
    private final Runnable task;
    private final CountDownLatch latch;

    RunTask(Runnable task, CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }

    @Override
    public final void run() {
        VideoSender.runTask(task, latch);
    }
}
