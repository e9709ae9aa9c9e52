/*
 * Wraps a latch in a Runnable so that running it hands the latch to the handler's handleCountDown
 * on the executing thread.
 */
package com.netease.nrtc.utility.video;

import java.util.concurrent.CountDownLatch;

final class CountDownTask implements Runnable {

    private final VideoFrameHandler handler;
    private final CountDownLatch latch;

    CountDownTask(VideoFrameHandler handler, CountDownLatch latch) {
        this.handler = handler;
        this.latch = latch;
    }

    @Override
    public void run() {
        handler.handleCountDown(latch);
    }
}
