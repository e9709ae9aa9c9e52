/*
 * Runnable posted to the receiver's worker thread. Running it hands the stored callable, result
 * holder and latch to VideoReceiver.runCallable, which records the result and releases the waiting
 * caller.
 */
package com.netease.nrtc.video.channel;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

final class CallableTask implements Runnable {
    private final VideoReceiver.CallResult holder;
    private final Callable callable;
    private final CountDownLatch latch;

    CallableTask(VideoReceiver.CallResult holder, Callable callable, CountDownLatch latch) {
        this.holder = holder;
        this.callable = callable;
        this.latch = latch;
    }

    @Override
    public void run() {
        VideoReceiver.runCallable(holder, callable, latch);
    }
}
