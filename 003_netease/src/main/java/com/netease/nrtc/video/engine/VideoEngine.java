/*
 * Declares the abstract contract of a video engine, covering capture control (camera index, start,
 * enable, mirroring), encoding parameters (bitrate, frame rate, resolution, quality), display
 * attachment, statistics and lifecycle. It holds no state and implements nothing, so every
 * behavior, including any call order or threading rule, comes from subclasses. Capture sources
 * come in through attachCapturer as an IVideoCapturer, and output goes to an IVideoRender through
 * attachDisplay.
 */
package com.netease.nrtc.video.engine;

import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.video.stats.VideoStats;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

public abstract class VideoEngine {
    public abstract void initialize();

    public abstract boolean checkDeadline(long deadline);

    public abstract void setCameraIndex(int index);

    public abstract void setQuality(int quality);

    public abstract void startCapture();

    public abstract void setCaptureEnabled(boolean enable);

    public abstract boolean isCapturing();

    public abstract void setMirrorEnabled(boolean mirrorEnabled);

    public abstract void destroy();

    public abstract void configure(boolean sendDisabled, int width, int height, int bps);

    /**
     * Returns an int rather than a boolean, so implementations can report a status code for the
     * attachment.
     */
    public abstract int attachCapturer(IVideoCapturer videoCapturer);

    public abstract boolean isRunning();

    public abstract void pause();

    public abstract void setBitrate(int bitrate);

    public abstract void setFrameRate(int fps);

    public abstract void setTimestampOffset(long timestampOffset);

    public abstract boolean isEncoderReady();

    public abstract boolean isSendReady();

    /**
     * The mirror flag and z-order are supplied together with the render, and the boolean result
     * lets a failed attachment be reported.
     */
    public abstract boolean attachDisplay(IVideoRender render, boolean mirror, int zOrder);

    /**
     * Statistics are split by pipeline stage, with encoder, decoder and render each returning
     * their own VideoStats object.
     */
    public abstract VideoStats getEncoderStats();

    public abstract VideoStats getDecoderStats();

    public abstract VideoStats getRenderStats();

    public abstract void setResolution(int width, int height, int fps);

    public abstract void setLayout(int bps, int fps, float bitrateDevide);

    public abstract void setSize(int size, int bitrate);

    public abstract boolean isMuted();

    public abstract void setSuspended(boolean suspended);

    public abstract boolean isPreviewing();

    public abstract void reset();

    public abstract void setPriority(int priority);

    public abstract void setDenoise(boolean enable);

    public abstract void setHardwareAccelerated(boolean isAccelerated);

    public abstract boolean isSupported();

    public abstract boolean isClosed();

    public abstract int getFormat(int default_format);

    public abstract int getState();

    /**
     * Lets an external EGL context be handed to the engine; the boolean result reports the outcome
     * to the caller.
     */
    public abstract boolean setEglContextForEngine(EglBase.Context context);
}
