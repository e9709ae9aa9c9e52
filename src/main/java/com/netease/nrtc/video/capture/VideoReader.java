package com.netease.nrtc.video.capture;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * A source of frames read one at a time, for FileVideoCapturer.
 */
public interface VideoReader {
    VideoFrame getNextFrame();

    void close();
}
