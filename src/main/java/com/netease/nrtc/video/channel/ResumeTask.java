/*
 * Worker-thread task that calls restoreNative; it is queued first on each new worker.
 */
package com.netease.nrtc.video.channel;

final class ResumeTask implements Runnable {
    private final VideoReceiver receiver;

    ResumeTask(VideoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.restoreNative();
    }
}
