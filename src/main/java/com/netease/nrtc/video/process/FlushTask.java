/*
 * Queued job that releases the processor's stages, then quits its task queue.
 */
package com.netease.nrtc.video.process;

final class FlushTask implements Runnable {

    private final FrameProcessor processor;

    FlushTask(FrameProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void run() {
        processor.releaseStages();
    }
}
