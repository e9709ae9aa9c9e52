/*
 * Runnable that carries the shared sender config and stream type into the owner's initNative; the
 * send channel constructor runs it with runAndWait so native setup happens on the send thread.
 */
package com.netease.nrtc.video.channel;

final class InitTask implements Runnable {

    private final VideoSenderShared shared;

    private final VideoSendChannel owner;

    private final SenderManager.VideoType streamType;

    InitTask(VideoSendChannel owner, VideoSenderShared shared, SenderManager.VideoType streamType) {
        this.owner = owner;
        this.shared = shared;
        this.streamType = streamType;
    }

    @Override
    public void run() {
        owner.initNative(shared, streamType);
    }
}
