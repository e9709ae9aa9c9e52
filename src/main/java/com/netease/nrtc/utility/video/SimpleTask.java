/*
 * Runnable that, when run, calls the handler's handleTask with no arguments.
 */
package com.netease.nrtc.utility.video;

final class SimpleTask implements Runnable {

    private final VideoFrameHandler handler;

    SimpleTask(VideoFrameHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.handleTask();
    }
}
