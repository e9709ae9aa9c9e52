/*
 * Posted by VideoReceiver.runOnWorker. On the worker it runs VideoReceiver.runCallable, which
 * stores the Boolean result in the holder and counts down the latch the caller waits on.
 */
package com.netease.nrtc.video.sender;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

final class RunCallableTask implements Runnable {
    private final VideoReceiver.BooleanHolder holder;
    private final Callable callable;
    private final CountDownLatch latch;

    RunCallableTask(VideoReceiver.BooleanHolder holder, Callable callable, CountDownLatch latch) {
        this.holder = holder;
        this.callable = callable;
        this.latch = latch;
    }

    @Override
    public final void run() {
        VideoReceiver.runCallable(holder, callable, latch);
    }
}
