/*
 * Recycles its context into the shared pool when the delegate runs it.
 */
package com.netease.nrtc.video.process;

final class ReleaseTask implements Runnable {
    private final FrameContext owner;

    ReleaseTask(FrameContext ctx) {
        owner = ctx;
    }

    @Override
    public void run() {
        owner.recycle();
    }
}
