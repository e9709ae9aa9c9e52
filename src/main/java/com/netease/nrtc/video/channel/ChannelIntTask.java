package com.netease.nrtc.video.channel;

/**
 * Runnable that passes one fixed render fps to notifyVideoFps.
 */
final class ChannelIntTask implements Runnable {
    private final VideoReceiver channel;
    private final int fps;

    ChannelIntTask(VideoReceiver channel, int fps) {
        this.channel = channel;
        this.fps = fps;
    }

    @Override
    public void run() {
        channel.notifyVideoFps(fps);
    }
}
