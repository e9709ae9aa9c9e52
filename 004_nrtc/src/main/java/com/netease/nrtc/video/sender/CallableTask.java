/*
 * Runnable that, when run, passes its stored holder, callable and latch to
 * VideoSender.runCallable, so the three values travel together as one posted handler task.
 */
package com.netease.nrtc.video.sender;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

final class CallableTask implements Runnable {
    private final VideoSender.BooleanHolder holder;
    private final Callable callable;
    private final CountDownLatch latch;

    CallableTask(VideoSender.BooleanHolder holder, Callable callable, CountDownLatch latch) {
        this.holder = holder;
        this.callable = callable;
        this.latch = latch;
    }

    @Override
    public final void run() {
        VideoSender.runCallable(holder, callable, latch);
    }
}
