/*
 * Runnable that calls initNative on the captured VideoSender when run.
 */
package com.netease.nrtc.video.sender;

final class StartTask implements Runnable {

    private final VideoSender sender;

    StartTask(VideoSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        sender.initNative();
    }
}
