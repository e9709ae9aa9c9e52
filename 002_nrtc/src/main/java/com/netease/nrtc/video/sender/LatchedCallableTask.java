/*
 * Runnable that forwards a Callable, its WorkHandle and a CountDownLatch, all captured at
 * construction, to VideoSender.callAndCountDown when run, keeping the three together as one task.
 */
package com.netease.nrtc.video.sender;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

final class LatchedCallableTask implements Runnable {

    private final WorkHandle workHandle;
    private final Callable task;
    private final CountDownLatch latch;

    LatchedCallableTask(WorkHandle workHandle, Callable task, CountDownLatch latch) {
        this.workHandle = workHandle;
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void run() {
        VideoSender.callAndCountDown(workHandle, task, latch);
    }
}
