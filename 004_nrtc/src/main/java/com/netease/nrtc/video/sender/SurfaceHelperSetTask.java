/*
 * Passes the sender's SurfaceTextureHelper to the native sender with its native handle. The helper
 * is read from the sender when the task runs, not when it is created, so a later reassignment is
 * picked up.
 */
package com.netease.nrtc.video.sender;

import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

final class SurfaceHelperSetTask implements Runnable {
    private final VideoSender sender;

    SurfaceHelperSetTask(VideoSender videoSender) {
        this.sender = videoSender;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoSender videoSender = this.sender;
        VideoNative videoNative = videoSender.nativeSender;
        SurfaceTextureHelper surfaceTextureHelper = videoSender.textureHelper;
        videoNative.setSurfaceTextureHelper(videoNative.nativeHandle, surfaceTextureHelper);
    }
}
