/*
 * Prepares captured frames before later stages: the public stage just delegates to a nested
 * crop-and-scale stage. That stage centre-crops the capture to the size derived for the render
 * rotation and scales it to fit the requested target. It then rotates by the display rotation plus
 * its correction, mirrors when both flips are on, and returns a new frame with rotation 0. The
 * crop and scale sizes are cached and recomputed only when the target, the render rotation or the
 * input size changes.
 */
package com.netease.nrtc.video.process;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.VideoResolution;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.channel.SenderRenderer;
import com.netease.nrtc.video.codecpolicy.VideoFormat;

public class PreprocessStage extends FrameStage {
    private final FrameStage cropStage;

    public PreprocessStage(SenderRenderer reporter) {
        cropStage = new CropScaleStage(reporter);
    }

    @Override
    void release() {

    }

    @Override
    VideoFrame process(FrameContext ctx, VideoFrame frame) {
        return cropStage.process(ctx, frame);
    }

    private static class CropScaleStage extends FrameStage {
        private final SenderRenderer reporter;

        /**
         * Cached results, valid for the inputs recorded in the last* fields and targetSize below.
         */
        private int cropWidth;
        private int cropHeight;
        private int scaledWidth;
        private int scaledHeight;

        private VideoFormat targetSize;
        private int lastRotation;
        private int lastWidth;
        private int lastHeight;

        @Override
        void release() {

        }

        private CropScaleStage(SenderRenderer reporter) {
            this.reporter = reporter;
        }

        @Override
        VideoFrame process(FrameContext ctx, VideoFrame frame) {
            int originWidth = frame.getBuffer().getWidth();
            int originHeight = frame.getBuffer().getHeight();
            int rotatedWidth = cropWidth;
            int rotatedHeight = cropHeight;
            int scaledWidth = this.scaledWidth;
            int scaledHeight = this.scaledHeight;
            // The context's target size must be set, since equals is called on it.
            VideoFormat targetSize = ctx.getTargetSize();
            int renderRotation = ctx.getRenderRotation();
            // recompute the crop and scale sizes only when the input or the request changed
            if (!targetSize.equals(this.targetSize) || lastRotation != renderRotation
                    || lastWidth != originWidth || lastHeight != originHeight) {
                // The crop size comes from the input and the render rotation, and the scaled size
                // fits that crop inside the requested width and height.
                VideoResolution rotatedSize = VideoUtils.calcTargetSize(originWidth, originHeight, renderRotation);
                rotatedWidth = rotatedSize.getWidth();
                rotatedHeight = rotatedSize.getHeight();
                VideoResolution scaledSize = VideoUtils.calcAspectFitSize(rotatedWidth, rotatedHeight,
                        targetSize.width, targetSize.height);
                scaledWidth = scaledSize.getWidth();
                scaledHeight = scaledSize.getHeight();
                Trace.logInfo("UnitPreprocess_", String.format("process video crop scale input (%d x %d) request (%d x %d) -> final (%d x %d)",
                        originWidth, originHeight, targetSize.width, targetSize.height, scaledWidth, scaledHeight));
                this.targetSize = targetSize;
                this.lastRotation = renderRotation;
                this.lastWidth = originWidth;
                this.lastHeight = originHeight;
                this.cropWidth = rotatedWidth;
                this.cropHeight = rotatedHeight;
                this.scaledWidth = scaledWidth;
                this.scaledHeight = scaledHeight;
            }

            // The capture is reported twice, once unrotated and once with its own rotation.
            reporter.deliverBuffer("UnitPreprocess_FromCapture", ctx, frame.getBuffer(), 0);
            reporter.deliverBuffer("UnitPreprocess_FromCapture", ctx, frame.getBuffer(), frame.getRotation());

            // The crop is centered in the captured frame.
            VideoFrame.Buffer buffer = frame.getBuffer().cropAndScale((originWidth - rotatedWidth) / 2,
                    (originHeight - rotatedHeight) / 2, rotatedWidth, rotatedHeight,
                    scaledWidth, scaledHeight);

            // The crop just taken starts at half the leftover size: for example, a 1280x720 input
            // cropped to 960x720 starts at (160, 0).
            reporter.deliverBuffer("UnitPreprocess_cropped", ctx, buffer, 0);

            // A back camera with screen 0 and offset 90 gives 90 + 270 = 360 % 360 = 0; a front
            // camera with both flips on and display 90 gives 90 + 90 = 180.
            int rotation = (ctx.getDisplayRotation() + ctx.getRotationCorrection()) % 360;
            VideoFrame.Buffer rotated = buffer.rotate(rotation);
            reporter.deliverBuffer("UnitPreprocess_rotated_" + rotation, ctx, rotated, 0);

            // Only the double-flip case is mirrored here; single flips are left to the filter and
            // to the context's needsFlip and needsMirror checks.
            boolean horizontal = ctx.isFullyFlipped();
            VideoFrame.Buffer mirroredBuffer = rotated.mirror(false, horizontal);
            reporter.deliverBuffer("UnitPreprocess_mirror_" + horizontal, ctx, mirroredBuffer, 0);
            // The intermediate buffers are released, so only the mirrored buffer survives, in a
            // frame with rotation 0 because the rotation has already been applied.
            rotated.release();
            buffer.release();
            return new VideoFrame(mirroredBuffer, 0, frame.getTimestampMs());
        }
    }
}
