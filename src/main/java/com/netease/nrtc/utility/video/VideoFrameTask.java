/*
 * Holds one video frame and, when run on an executor thread, passes it to the handler's
 * handleFrame method.
 */
package com.netease.nrtc.utility.video;

import com.netease.nrtc.sdk.video.VideoFrame;

final class VideoFrameTask implements Runnable {

    private final VideoFrameHandler handler;
    private final VideoFrame frame;

    VideoFrameTask(VideoFrameHandler handler, VideoFrame frame) {
        this.handler = handler;
        this.frame = frame;
    }

    @Override
    public void run() {
        handler.handleFrame(frame);
    }
}
