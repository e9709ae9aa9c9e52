/*
 * Brings up the native sender: init with 0, register this VideoSender under the native handle,
 * install a SenderBridge built from the app context, then store the running thread in the
 * throttle's thread field.
 */
package com.netease.nrtc.video.sender;

import com.netease.nrtc.video.SenderBridge;
import com.netease.nrtc.video.VideoNative;

final class SenderStartTask implements Runnable {
    private final VideoSender sender;

    SenderStartTask(VideoSender videoSender) {
        this.sender = videoSender;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoSender videoSender = this.sender;
        videoSender.nativeSender.init(0L);
        VideoNative videoNative = videoSender.nativeSender;
        videoNative.registerSender(videoNative.nativeHandle, videoSender);
        videoSender.nativeSender.setSenderBridge(new SenderBridge(videoSender.appContext, 0L, videoSender));
        videoSender.throttle.thread = Thread.currentThread();
    }
}
