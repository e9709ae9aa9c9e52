/*
 * Runnable whose run method calls attachCapturerTexture on the captured VideoSender.
 */
package com.netease.nrtc.video.sender;

final class ReleaseTask implements Runnable {

    private final VideoSender sender;

    ReleaseTask(VideoSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        sender.attachCapturerTexture();
    }
}
