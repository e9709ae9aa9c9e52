/*
 * Bundles an I420 buffer with its frame so that a later run passes both together to the handler's
 * handleI420Frame, on whichever thread executes it.
 */
package com.netease.nrtc.utility.video;

import com.netease.nrtc.sdk.video.VideoFrame;

final class I420FrameTask implements Runnable {

    private final VideoFrameHandler handler;
    private final VideoFrame.I420Buffer buffer;
    private final VideoFrame frame;

    I420FrameTask(VideoFrameHandler handler, VideoFrame.I420Buffer buffer, VideoFrame frame) {
        this.handler = handler;
        this.buffer = buffer;
        this.frame = frame;
    }

    @Override
    public void run() {
        handler.handleI420Frame(buffer, frame);
    }
}
