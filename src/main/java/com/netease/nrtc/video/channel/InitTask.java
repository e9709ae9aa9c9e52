package com.netease.nrtc.video.channel;

/**
 * Run with runAndWait from the constructor, so native setup finishes on the send thread first.
 */
final class InitTask implements Runnable {

    private final VideoSenderShared qosConfig;

    private final VideoSendChannel owner;

    private final SenderManager.VideoType streamType;

    InitTask(VideoSendChannel owner, VideoSenderShared qosConfig, SenderManager.VideoType streamType) {
        this.owner = owner;
        this.qosConfig = qosConfig;
        this.streamType = streamType;
    }

    @Override
    public void run() {
        owner.initNative(qosConfig, streamType);
    }
}
