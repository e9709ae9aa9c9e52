/*
 * Rotates each frame by the context's frame rotation and returns a new frame with the input's
 * rotation and timestamp. When a single flip needs mirroring and the context holds a mirror frame,
 * that frame is rotated by the same degree and replaced in the context. Each buffer is reported
 * before and after rotation, both unrotated and with the frame's rotation, under labels prefixed
 * with the buffer format.
 */
package com.netease.nrtc.video.process;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.channel.SenderRenderer;

public class RotateStage extends FrameStage {
    private final SenderRenderer reporter;

    public RotateStage(SenderRenderer reporter) {
        this.reporter = reporter;
    }

    @Override
    VideoFrame process(FrameContext ctx, VideoFrame frame) {
        reporter.deliverBuffer(describeFormat(frame.getBuffer()) + "Before_Rotate", ctx, frame.getBuffer(), 0);
        reporter.deliverBuffer(describeFormat(frame.getBuffer()) + "Before_Rotate", ctx, frame.getBuffer(), frame.getRotation());
        // Set by the filter stage: 0 after the dual-input path, or the filter's reported rotation
        // after the single-input path.
        int degree = ctx.getFrameRotation();
        VideoFrame.Buffer buffer = frame.getBuffer().rotate(degree);
        reporter.deliverBuffer(describeFormat(frame.getBuffer()) + "After_Rotate_" + degree, ctx, buffer, 0);
        reporter.deliverBuffer(describeFormat(frame.getBuffer()) + "After_Rotate_" + degree, ctx, buffer, frame.getRotation());
        boolean needMirror = ctx.needsMirrorHorizontal() || ctx.needsMirrorVertical();
        VideoFrame mirrorFrame = ctx.getMirrorFrame();
        if (needMirror && mirrorFrame != null) {
            reporter.deliverBuffer(describeFormat(frame.getBuffer()) + "Mirror_Before_Rotate", ctx, mirrorFrame.getBuffer(), 0);
            reporter.deliverBuffer(describeFormat(frame.getBuffer()) + "Mirror_Before_Rotate", ctx, mirrorFrame.getBuffer(), frame.getRotation());
            VideoFrame.Buffer mirrorRotated = mirrorFrame.getBuffer().rotate(degree);
            // The arguments are evaluated before setMirrorFrame releases the old mirror frame, so
            // its rotation and timestamp are still readable here.
            ctx.setMirrorFrame(new VideoFrame(mirrorRotated, mirrorFrame.getRotation(), mirrorFrame.getTimestampMs()));
            reporter.deliverBuffer(describeFormat(frame.getBuffer()) + "Mirror_After_Rotate_" + degree, ctx, mirrorRotated, 0);
            reporter.deliverBuffer(describeFormat(frame.getBuffer()) + "Mirror_After_Rotate_" + degree, ctx, mirrorRotated, frame.getRotation());
        }
        return new VideoFrame(buffer, frame.getRotation(), frame.getTimestampMs());
    }

    /**
     * Builds the report label prefix from the buffer's numeric format.
     */
    private static String describeFormat(VideoFrame.Buffer buffer) {
        return "UnitLast_Format_" + buffer.getFormat() + "_";
    }

    @Override
    void release() {

    }
}
