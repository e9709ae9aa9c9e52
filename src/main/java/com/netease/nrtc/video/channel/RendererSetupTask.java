/*
 * Worker-thread task that makes the receiver rebuild its native renderer binding, then count down
 * the latch the posting caller waits on.
 */
package com.netease.nrtc.video.channel;

import java.util.concurrent.CountDownLatch;

final class RendererSetupTask implements Runnable {
    private final VideoReceiver receiver;
    private final CountDownLatch latch;

    RendererSetupTask(VideoReceiver receiver, CountDownLatch latch) {
        this.receiver = receiver;
        this.latch = latch;
    }

    @Override
    public void run() {
        receiver.attachRendererNative(latch);
    }
}
