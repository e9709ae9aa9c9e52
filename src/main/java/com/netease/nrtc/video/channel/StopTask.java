/*
 * Worker-thread task that makes the receiver release its native decoder, renderer and EGL state,
 * then count down the stopping caller's latch.
 */
package com.netease.nrtc.video.channel;

import java.util.concurrent.CountDownLatch;

final class StopTask implements Runnable {
    private final VideoReceiver receiver;
    private final CountDownLatch latch;

    StopTask(VideoReceiver receiver, CountDownLatch latch) {
        this.receiver = receiver;
        this.latch = latch;
    }

    @Override
    public void run() {
        receiver.releaseNative(latch);
    }
}
