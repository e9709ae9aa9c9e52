package com.netease.nrtc.video.channel;

/**
 * Runnable that passes one fixed int to notifyVideoRotation.
 */
final class ChannelIntTask implements Runnable {
    private final VideoReceiver channel;
    private final int value;

    ChannelIntTask(VideoReceiver channel, int value) {
        this.channel = channel;
        this.value = value;
    }

    @Override
    public void run() {
        channel.notifyVideoRotation(value);
    }
}
