/*
 * Runnable that calls the owner's releaseNative; dispose runs it on the send thread and waits for
 * it.
 */
package com.netease.nrtc.video.channel;

final class ReleaseTask implements Runnable {

    private final VideoSendChannel owner;

    ReleaseTask(VideoSendChannel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.releaseNative();
    }
}
