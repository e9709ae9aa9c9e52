package com.netease.nrtc.video.process;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * One step of a FrameProcessor. process returns the frame the next stage gets: the input itself
 * to pass it through, or a new frame; release frees what the stage holds once the processor ends.
 */
public abstract class FrameStage {

    abstract VideoFrame process(FrameContext ctx, VideoFrame frame);

    abstract void release();
}
