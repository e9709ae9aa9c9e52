/*
 * Runnable that, when run, calls notifyFrameStart on the VideoReceiver it was built with.
 */
package com.netease.nrtc.video.channel;

final class ChannelTask implements Runnable {
    private final VideoReceiver channel;

    ChannelTask(VideoReceiver channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        channel.notifyFrameStart();
    }
}
