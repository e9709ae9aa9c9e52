/*
 * Carries one submitted frame and its context to the processor's queue thread, where runStages
 * consumes the references submit took on both.
 */
package com.netease.nrtc.video.process;

import com.netease.nrtc.sdk.video.VideoFrame;

final class ProcessTask implements Runnable {
    private final FrameProcessor processor;
    private final VideoFrame frame;
    private final FrameContext context;

    ProcessTask(FrameProcessor processor, VideoFrame frame, FrameContext context) {
        this.processor = processor;
        this.frame = frame;
        this.context = context;
    }

    @Override
    public void run() {
        processor.runStages(frame, context);
    }
}
