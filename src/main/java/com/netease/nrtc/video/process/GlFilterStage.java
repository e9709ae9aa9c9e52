/*
 * Stage that passes frames through an external filter callback taken from the provider's config,
 * along one of two paths. The single-input path copies the frame into reusable byte arrays, lets
 * the filter edit a shared frame object, and wraps the returned bytes, plus a mirror buffer when
 * needed. The dual-input path hands over the VideoFrame and receives up to two output frames. Both
 * paths record the frame rotation and whether the filter produced a flip output. When a single
 * flip needs mirroring, the mirror output is stored in the context for RotateStage. The EGL engine
 * is created lazily and is dropped when filtering and mirroring are both off, or when the config
 * is missing.
 */
package com.netease.nrtc.video.process;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.channel.SenderRenderer;
import com.netease.nrtc.video.channel.VideoSenderShared;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBaseFactory;

public class GlFilterStage extends FrameStage {
    /**
     * Supplies the filter config on every frame and the EGL context for the GL path.
     */
    private final VideoSenderShared filterProvider;
    /**
     * Receives intermediate buffers under descriptive labels.
     */
    private final SenderRenderer reporter;

    /**
     * A single instance is reused across calls on the single-input path; the filter reads and
     * writes its fields.
     */
    private com.netease.nrtc.sdk.common.VideoFrame filterFrame;
    private EglBase glEngine;
    private boolean firstFrameReported;
    /**
     * These arrays only grow, and they are replaced together so that the mirror array always
     * matches the input array.
     */
    private byte[] inputBuffer, mirrorBuffer;

    public GlFilterStage(VideoSenderShared filterProvider, SenderRenderer reporter) {
        this.filterFrame = new com.netease.nrtc.sdk.common.VideoFrame();
        this.filterProvider = filterProvider;
        this.reporter = reporter;
    }

    /**
     * With neither filter nor mirror enabled, or with no config, the input passes through
     * unchanged. With the filter alone, the single-input path runs; whenever mirroring is on, the
     * dual-input path runs.
     */
    @Override
    VideoFrame process(FrameContext ctx, VideoFrame frame) {
        ReceiverConfig config = filterProvider.getVideoConfig();
        if ((!ctx.isFilterEnabled() && !ctx.isMirrorEnabled()) || config == null) {
            if (glEngine != null) {
                glEngine.release();
                glEngine = null;
            }
            return frame;
        }
        if (ctx.isFilterEnabled()) {
            if (!ctx.isMirrorEnabled()) {
                VideoFrame out = filterSingleInput(ctx, frame, config);
                reporter.deliverBuffer("VideoSender filter output  for render ", ctx, out.getBuffer(), out.getRotation());
                return out;
            } else {
                VideoFrame out = filterDualInput(ctx, frame, config);
                reporter.deliverBuffer("VideoSender filter output  for render ", ctx, out.getBuffer(), out.getRotation());
                return out;
            }
        } else {
            if (ctx.isMirrorEnabled()) {
                VideoFrame out = filterDualInput(ctx, frame, config);
                reporter.deliverBuffer("VideoSender filter output  for render ", ctx, out.getBuffer(), out.getRotation());
                return out;
            } else {
                return frame;
            }
        }
    }

    private VideoFrame filterSingleInput(FrameContext ctx, VideoFrame frame, ReceiverConfig config) {
        // Frames of buffer format 16 are not copied to bytes on this path and are returned
        // untouched.
        if (frame.getBuffer().getFormat() == 16) {
            return frame;
        }
        // Sized for a square of the larger rotated side: a 640x480 frame reserves room for 640x640
        // in its format.
        int maxLength = Math.max(frame.getRotatedWidth(), frame.getRotatedHeight());
        int fixedSize = VideoUtils.calcBufferSize(frame.getBuffer().getFormat(), maxLength, maxLength);
        if (inputBuffer == null || fixedSize > inputBuffer.length) {
            inputBuffer = new byte[fixedSize];
            mirrorBuffer = new byte[fixedSize];
        }

        // The converted buffer is only needed until its bytes are copied, so it is released right
        // after the fields are filled.
        VideoFrame.Buffer nativeInput = frame.getBuffer().toFormat(ctx.getPixelFormat());
        nativeInput.toBytes(inputBuffer);
        filterFrame.data = inputBuffer;
        filterFrame.dataMirror = mirrorBuffer;
        filterFrame.dualInput = false;
        filterFrame.width = nativeInput.getWidth();
        filterFrame.height = nativeInput.getHeight();
        filterFrame.dataLen = VideoUtils.calcBufferSize(nativeInput.getFormat(), nativeInput.getWidth(), nativeInput.getHeight());
        filterFrame.rotation = ctx.getFrameRotation();
        filterFrame.format = nativeInput.getFormat();
        nativeInput.release();

        // The second argument tells the filter whether a single flip is active; rotation,
        // dualInput, data, size and format are read back from the shared frame afterwards.
        boolean status = config.onVideoFrameFilter(filterFrame, ctx.hasSingleFlip());
        if (!firstFrameReported) {
            firstFrameReported = true;
            Trace.logInfo("VideoSender", "report first frame filter[maybeDualInput: " + ctx.hasSingleFlip()
                    + ", dualInput:" + filterFrame.dualInput + "]");
        }

        if (status) {
            try {
                // The flip request set here decides later whether the needsMirror or the needsFlip
                // checks are true.
                ctx.setFrameRotation(filterFrame.rotation);
                ctx.setFlipRequested(filterFrame.dualInput);
                VideoFrame.Buffer buffer = VideoFrame.asBuffer(filterFrame.data, filterFrame.format, filterFrame.width, filterFrame.height);
                boolean needMirror = ctx.needsMirrorHorizontal() || ctx.needsMirrorVertical();
                if (needMirror) {
                    VideoFrame.Buffer bufferMirror = VideoFrame.asBuffer(filterFrame.dataMirror, filterFrame.format, filterFrame.width, filterFrame.height);
                    // Carries the input's timestamp; the context takes ownership and releases any
                    // earlier mirror frame.
                    VideoFrame mirrorFrame = new VideoFrame(bufferMirror, filterFrame.rotation, frame.getTimestampMs());
                    ctx.setMirrorFrame(mirrorFrame);
                    reporter.deliverBuffer("VideoSender filter output  for mirror ", ctx, mirrorFrame.getBuffer(), mirrorFrame.getRotation());
                }
                return new VideoFrame(buffer, filterFrame.rotation, frame.getTimestampMs());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return frame;
            }
        } else {
            return frame;
        }
    }

    private VideoFrame filterDualInput(FrameContext ctx, VideoFrame frame, ReceiverConfig config) {
        if (frame.getBuffer().getFormat() == 16) {
            // The GL engine is only created for format 16 frames and is made current on this queue
            // thread before the filter runs.
            if (glEngine == null) {
                initGl(filterProvider.getEglContext());
            }
        }
        VideoFilterParameter param = buildParameter(ctx);
        VideoFrame[] outputFrames = new VideoFrame[2];
        boolean status = config.onVideoFrameFilter(frame, outputFrames, param);
        if (status) {
            if (!firstFrameReported) {
                firstFrameReported = true;
                Trace.logInfo("VideoSender", "report first frame filter[filterFormat: " + frame.getBuffer().getFormat()
                        + "maybeDualInput: " + ctx.hasSingleFlip() + "]");
            }
            // A successful filter call with no primary output leaves the input to pass through.
            if (outputFrames[0] == null) {
                return frame;
            }
            // The filter output is stored with rotation 0, so RotateStage then rotates by 0.
            ctx.setFrameRotation(0);
            // A flip is requested exactly when the filter returned a second frame.
            ctx.setFlipRequested(outputFrames[1] == null ? false : true);
            boolean needMirror = ctx.needsMirrorHorizontal() || ctx.needsMirrorVertical();
            if (needMirror) {
                if (outputFrames[1] == null) {
                    ctx.setMirrorFrame(outputFrames[0]);
                } else {
                    ctx.setMirrorFrame(outputFrames[1]);
                    reporter.deliverBuffer("VideoSender filter output  for mirror ", ctx, outputFrames[1].getBuffer(), outputFrames[1].getRotation());
                }
            }
            return outputFrames[0];
        } else {
            return frame;
        }
    }

    private void initGl(EglBase.Context context) {
        glEngine = EglBaseFactory.create(context);
        this.glEngine.createPbufferSurface();
        this.glEngine.makeCurrent();
    }

    /**
     * Maps context state to filter parameters: the mirror correction as display rotation, single
     * flip as external mirror, both flips as internal mirror.
     */
    private VideoFilterParameter buildParameter(FrameContext ctx) {
        if (ctx == null) {
            return null;
        }
        VideoFilterParameter param = new VideoFilterParameter();
        param.displayRotation = ctx.getMirrorCorrection();
        param.frameRotation = ctx.getFrameRotation();
        param.isExternalMirror = ctx.hasSingleFlip();
        param.isInternalMirrored = ctx.isFullyFlipped();
        return param;
    }

    @Override
    void release() {
        if (glEngine != null) {
            glEngine.release();
            glEngine = null;
        }
    }
}
