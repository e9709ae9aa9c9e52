/*
 * Takes a frame's width, height and rotation when it is built, so that run, on whatever thread
 * executes it, passes those same values to the receiver's notifyFrameInfo.
 */
package com.netease.nrtc.video.channel;

/**
 * Runnable that passes one frame size and rotation to notifyFrameInfo.
 */
final class FrameInfoTask implements Runnable {
    private final VideoReceiver channel;
    private final int width;
    private final int height;
    private final int rotation;

    FrameInfoTask(VideoReceiver channel, int width, int height, int rotation) {
        this.channel = channel;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    @Override
    public void run() {
        channel.notifyFrameInfo(width, height, rotation);
    }
}
