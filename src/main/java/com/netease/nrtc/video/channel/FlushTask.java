/*
 * Runnable that asks the owner to request an immediate key frame from the native encoder.
 */
package com.netease.nrtc.video.channel;

final class FlushTask implements Runnable {

    private final VideoSendChannel owner;

    FlushTask(VideoSendChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.flushEncoder();
    }
}
