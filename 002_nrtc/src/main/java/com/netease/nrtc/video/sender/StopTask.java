/*
 * Runnable that calls releaseNative on the captured VideoSender when run.
 */
package com.netease.nrtc.video.sender;

final class StopTask implements Runnable {

    private final VideoSender sender;

    StopTask(VideoSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        sender.releaseNative();
    }
}
