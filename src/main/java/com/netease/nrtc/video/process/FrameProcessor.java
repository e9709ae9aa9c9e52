/*
 * Runs a chain of frame stages on its own queue thread. submit limits the frames in flight, takes
 * a reference on the frame and the context, and posts a ProcessTask. On the queue thread,
 * runStages feeds each stage's output into the next, gives the last output to the subclass's
 * onFrameReady, then gives back the context use and the in-flight slot. The stage list is shared
 * between threads and guarded by the instance lock. release posts teardown to the same queue,
 * which releases the stages and quits that queue.
 */
package com.netease.nrtc.video.process;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.BoundedCounter;
import com.netease.nrtc.video.channel.CaptureManager;
import com.netease.nrtc.video.channel.HandlerQueue;

import java.util.LinkedList;
import java.util.List;

public abstract class FrameProcessor {
    private List<FrameStage> stages = new LinkedList<>();
    private ThreadLocal<List<FrameStage>> threadStages = new ThreadLocal<>();
    private final HandlerQueue executor;
    /**
     * Slots for frames between submit and the end of runStages; every successful tryAcquire is
     * matched by one release, either on a failed post or after processing.
     */
    private BoundedCounter frameLimiter = new BoundedCounter(3);

    protected FrameProcessor() {
        executor = new HandlerQueue("nrtc_v_process");
        executor.start();
    }

    public void submit(FrameContext ctx, VideoFrame frame, CaptureManager captureManager) {
        // too many frames in flight: drop this one
        if (!frameLimiter.tryAcquire()) {
            captureManager.startMonitor();
            return;
        }
        // The posted task owns one frame reference and one context use. If posting fails, all
        // three acquisitions are undone so that the counts stay balanced.
        frame.retain();
        ctx.beginUse();
        if (!executor.post(new ProcessTask(this, frame, ctx))) {
            frame.release();
            ctx.endUse();
            frameLimiter.release();
        }
    }

    public abstract void onFrameReady(FrameContext ctx, VideoFrame frame);

    public void addStage(FrameStage stage) {
        synchronized (this) {
            stages.add(stage);
        }
    }

    public void release() {
        executor.post(new FlushTask(this));
    }

    /**
     * Runs on the queue thread via FlushTask; once quit is called, that queue runs no further
     * ProcessTasks.
     */
    final void releaseStages() {
        synchronized (this) {
            for (int i = 0; i < stages.size(); i++) {
                stages.get(i).release();
            }
            stages.clear();
        }
        executor.quit();
    }

    final void runStages(VideoFrame frame, FrameContext ctx) {
        // The per-thread list is reused for every frame to avoid an allocation each time, and it
        // is cleared at the end.
        List<FrameStage> runningList = threadStages.get();
        if (runningList == null) {
            runningList = new LinkedList<>();
            threadStages.set(runningList);
        }
        // The list is copied under the lock, so stages added meanwhile do not change the frame in
        // progress and the lock is not held while stages run.
        synchronized (this) {
            runningList.addAll(stages);
        }
        VideoFrame f0 = frame;
        int length = runningList.size();
        if (length > 0) {
            // Each stage's input is released once the stage returns. With stages A and B, A's
            // input is released after A, and B's output is released after onFrameReady; A's output
            // is the input released after B.
            for (int i = 0; i < length; i++) {
                VideoFrame f1 = runningList.get(i).process(ctx, f0);
                // a stage that passes its input through needs an extra reference,
                // since the input is released below
                if (f0 == f1) {
                    f0.retain();
                }
                if (i == length - 1) {
                    onFrameReady(ctx, f1);
                    f1.release();
                }
                f0.release();
                f0 = f1;
            }
        } else {
            onFrameReady(ctx, f0);
            f0.release();
        }
        // Pairs the beginUse and tryAcquire done in submit.
        ctx.endUse();
        frameLimiter.release();
        runningList.clear();
    }
}
