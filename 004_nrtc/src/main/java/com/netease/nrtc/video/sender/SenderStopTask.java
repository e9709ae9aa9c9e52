/*
 * Tears down the native sender, first setting its renderer handle to 0, then releasing it.
 */
package com.netease.nrtc.video.sender;

final class SenderStopTask implements Runnable {
    private final VideoSender sender;

    SenderStopTask(VideoSender videoSender) {
        this.sender = videoSender;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoSender videoSender = this.sender;
        videoSender.nativeSender.setRenderer(0L);
        videoSender.nativeSender.release();
    }
}
