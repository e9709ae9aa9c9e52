/*
 * Carries one processed frame and its context so SenderManager can hand it to every active sender
 * from inside SenderCache.runWithLock, that is, while the cache's read lock is held.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.process.FrameContext;

final class FrameDispatchTask implements Runnable {
    private final FrameContext frameContext;
    private final VideoFrame frame;
    private final SenderManager manager;

    FrameDispatchTask(SenderManager manager, FrameContext context, VideoFrame frame) {
        this.manager = manager;
        this.frameContext = context;
        this.frame = frame;
    }

    @Override
    public void run() {
        manager.dispatchToSenders(this.frameContext, this.frame);
    }
}
