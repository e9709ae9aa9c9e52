/*
 * Wraps an Android MediaCodec hardware video encoder behind native-facing calls: init configures
 * the codec, encode feeds each frame, and release tears it down, all on the thread that
 * constructed the object and guarded by stateLock. Frames enter either as GL textures drawn
 * through an EGL surface into the codec's input surface, or as I420 data copied into codec input
 * buffers. A per-frame FrameInfo builder is queued in pendingFrames before each submission. A
 * separate OutputThread drains encoded buffers, pairs each with the oldest queued builder,
 * prepends the saved config data to H.264/H.265 key frames, and posts the result to the
 * constructing thread's Looper for delivery to native code.
 */
package com.netease.nrtc.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.nrtc.video.render.FrameRenderer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Return codes used throughout: 0 success, 1 frame dropped but the encoder is still usable, -1 a
 * recoverable error, -6 a release timeout, -7 not initialized, and -13 a failure after which the
 * caller is told to stop using this hardware encoder.
 */
@Keep
@TargetApi(Build.VERSION_CODES.KITKAT)
public class VideoHardwareEncoder {

    /**
     * Shared across instances so that each output thread gets a distinct name suffix.
     */
    private static AtomicInteger threadCount = new AtomicInteger();

    private final String codecName;
    private final VideoCodecType codecType;
    private final Integer textureColorFormat;
    private final Integer bufferColorFormat;
    private final Map<String, String> codecParams;
    private final int keyFrameInterval;
    private final boolean highProfile;

    private final HandlerUtils.ThreadChecker stateLock = new HandlerUtils.ThreadChecker();
    private final HandlerUtils.ThreadChecker outputLock = new HandlerUtils.ThreadChecker();

    private int width;
    private int height;
    private boolean surfaceMode;
    private int yuvLayout;

    /**
     * Codec-specific data (the CODEC_CONFIG output buffer), kept so it can be prepended to later
     * key frames; cleared whenever the codec is released.
     */
    private ByteBuffer configFrame = null;
    /**
     * Both bitrates are in bits per second; the output thread applies targetBitrate lazily when it
     * differs from currentBitrate.
     */
    private int currentBitrate;
    private int targetBitrate;
    private int frameRate;
    private int targetFrameRate;

    private MediaCodec mediaCodec;
    private OutputThread outputThread;
    private Handler handler;
    /**
     * Set by the output thread when a codec call throws; encode then refuses frames until a
     * reconfigure resets it.
     */
    private boolean outputFailed;

    // Inputs

    private final EglBase14.Context sharedContext;
    private EglBase14 eglHelper;
    private Surface inputSurface;

    private volatile boolean running = false;
    private volatile Exception asyncException = null;
    private final GlDrawer glDrawer = new GlDrawer();
    private final FrameRenderer frameRenderer = new FrameRenderer();

    // pending frame infos
    // thread safe
    private final BlockingDeque<FrameInfo.FrameInfoBuilder> pendingFrames = new LinkedBlockingDeque<>();

    /**
     * Opaque value passed back unchanged to nativeOnEncodedFrame.
     */
    private long nativeHandle = 0;
    /**
     * Counts encode calls rejected after an output failure; reset whenever an encoded frame is
     * paired with its FrameInfo.
     */
    private AtomicInteger consecutiveDrops = new AtomicInteger(0);

    /**
     * Stores codec settings and binds a Handler to the calling thread's Looper, which later
     * receives encoded frames. An unsupported bufferColorFormat makes toYuvLayout throw
     * IllegalArgumentException here; with a null bufferColorFormat yuvLayout stays 0 and buffer
     * mode uses the NV12 conversion.
     */
    VideoHardwareEncoder(String codecName, VideoCodecType codecType, Integer textureColorFormat,
                         Integer bufferColorFormat, Map<String, String> codecParams,
                         int keyFrameInterval, boolean highProfile, long handler,
                         EglBase14.Context sharedContext) {
        this.codecName = codecName;
        this.codecType = codecType;
        this.textureColorFormat = textureColorFormat;
        this.bufferColorFormat = bufferColorFormat;
        this.codecParams = codecParams;
        this.keyFrameInterval = keyFrameInterval;
        this.highProfile = highProfile;
        this.sharedContext = sharedContext;
        if (bufferColorFormat != null) {
            this.yuvLayout = toYuvLayout(bufferColorFormat);
        }
        this.nativeHandle = handler;
        stateLock.detach();
        final Looper currentLooper = Looper.myLooper();
        if (currentLooper != null) {
            // Without a Looper there is no handler, so deliverOutput still consumes pending frames
            // but never posts them.
            this.handler = new Handler(currentLooper);
        } else {
            this.handler = null;
            Trace.logWarn("VideoHardwareEncoder", "encode thread no looper!!");
        }
    }

    /**
     * Records the size, rate and bitrate, chooses surface mode and configures the codec; returns 0
     * or -13. For example kbps 800 becomes 800000 bps, used as both current and target bitrate.
     */
    @Keep
    public int init(int width, int height, int kbps, int fps) {
        stateLock.check();
        this.width = width;
        this.height = height;
        this.surfaceMode = supportsSurfaceInput();
        this.currentBitrate = kbps * 1000;
        this.frameRate = fps;
        this.targetBitrate = this.currentBitrate;
        this.targetFrameRate = this.frameRate;
        Trace.logInfo("VideoHardwareEncoder", "init: " + width + " x " + height + ". @Fps:" + fps + "@" + kbps + "kbps. surface mode: " + surfaceMode + ". high profile:" + highProfile);
        return configureCodec();
    }

    /**
     * Surface input needs both a shared EGL context to render with and a color format the codec
     * accepts for surfaces.
     */
    private boolean supportsSurfaceInput() {
        return sharedContext != null && textureColorFormat != null;
    }

    /**
     * Creates, configures and starts the codec, then starts a fresh output thread; returns 0 or
     * -13. In surface mode the input surface is created after configure and before start, as
     * MediaCodec requires, and the EGL context is made current on this thread so encodeTexture can
     * draw here.
     */
    private int configureCodec() {
        stateLock.check();
        try {
            mediaCodec = MediaCodec.createByCodecName(codecName);
        } catch (Exception e) {
            Trace.logError("VideoHardwareEncoder", "Cannot create media encoder " + codecName + " :" + e);
            return -13;
        }
        final int colorFormat = surfaceMode ? textureColorFormat : bufferColorFormat;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(codecType.mimeType(), width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, currentBitrate);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // keyFrameInterval is passed as KEY_I_FRAME_INTERVAL, which MediaCodec reads in
            // seconds.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
            if (DeviceUtils2.isAtLeastOreo()) {
                // Request low-latency encoding.
                format.setInteger(MediaFormat.KEY_LATENCY, 1);
            }
            if (DeviceUtils2.isAtLeastMarshmallow()) {
                // Request realtime priority.
                format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            }
            if (codecType == VideoCodecType.H264) {
                if (highProfile) {
                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                    // The level is derived from size, frame rate and bitrate for the chosen
                    // profile.
                    format.setInteger(MediaFormat.KEY_LEVEL, VideoHardwareEncoderHelper.computeEncoderLevel(width, height, frameRate, currentBitrate, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh));
                } else {
                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                    format.setInteger(MediaFormat.KEY_LEVEL, VideoHardwareEncoderHelper.computeEncoderLevel(width, height, frameRate, currentBitrate, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline));
                }
            }
            Trace.logInfo("VideoHardwareEncoder", "Format: " + format);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (surfaceMode) {
                eglHelper = new EglBase14(sharedContext, EglBase.CONFIG_RECORDABLE);
                inputSurface = mediaCodec.createInputSurface();
                eglHelper.createSurface(inputSurface);
                eglHelper.makeCurrent();
            }
            mediaCodec.start();
        } catch (Exception e) {
            Trace.logError("VideoHardwareEncoder", "initInternal failed:" + e);
            // No output thread exists yet at this point, so release takes its separate-thread path
            // and also frees any EGL and surface objects already made.
            release();
            return -13;
        }
        this.running = true;
        this.outputFailed = false;
        // The output thread differs after every configure, so outputLock is detached before the
        // new one starts running deliverOutput.
        this.outputLock.detach();
        this.outputThread = createOutputThread();
        this.outputThread.start();
        return 0;
    }

    private OutputThread createOutputThread() {
        return new OutputThread();
    }

    @Keep
    private int release() {
        stateLock.check();
        int ret = 0;
        if (outputThread == null) {
            if (mediaCodec != null) {
                // No output thread (e.g. initialization failed): release the media codec
                // on a separate thread and wait for it.
                CountDownLatch latch = new CountDownLatch(1);
                Runnable r = new ReleaseRunnable(this, latch);
                new Thread(r).start();
                // Waits on the latch counted down by releaseOnReleaseThread; asyncException is
                // read only after a successful wait.
                boolean release = HandlerUtils.BackgroundExecutor.await(latch, 10000L);
                if (!release) {
                    Trace.logError("VideoHardwareEncoder", "Media encoder release timeout");
                    ret = -6;
                } else if (asyncException != null) {
                    Trace.logError("VideoHardwareEncoder", "Media encoder release exception:" + asyncException);
                    ret = -1;
                }
            }
        } else {
            // Release mediaCodec on the output thread and wait until it finishes.
            running = false;
            boolean release = HandlerUtils.BackgroundExecutor.await(outputThread, 10000L);
            if (!release) {
                Trace.logError("VideoHardwareEncoder", "Media encoder release timeout");
                ret = -6;
            } else if (asyncException != null) {
                Trace.logError("VideoHardwareEncoder", "Media encoder release exception:" + asyncException);
                ret = -1;
            }
        }
        glDrawer.release();
        frameRenderer.release();
        if (eglHelper != null) {
            eglHelper.release();
            eglHelper = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        pendingFrames.clear();
        mediaCodec = null;
        outputThread = null;
        stateLock.detach();
        return ret;
    }

    @Keep
    private int encode(VideoFrame frame, boolean requestIFrame) {
        stateLock.check();
        if (mediaCodec == null) {
            return -7;
        } else if (outputFailed) {
            // After an output failure the first five calls return -1 and the sixth and later
            // return -13.
            if (consecutiveDrops.incrementAndGet() > 5) {
                return -13;
            }
            return -1;
        }
        boolean isTextureBuffer = (frame.getBuffer() instanceof VideoFrame.TextureBuffer);
        // If input resolution changed, restart the codec with the new resolution.
        final int frameWidth = frame.getBuffer().getWidth();
        final int frameHeight = frame.getBuffer().getHeight();
        final boolean shouldUseSurfaceMode =
                supportsSurfaceInput()
                        && isTextureBuffer;
        if (frameWidth != width || frameHeight != height
                || shouldUseSurfaceMode != surfaceMode) {
            int ret = reconfigure(frameWidth, frameHeight, shouldUseSurfaceMode);
            if (ret != 0) {
                return ret;
            }
        }
        OutputThread outputThread = this.outputThread;
        // More than 10 unmatched frames means output is lagging. If the output thread has produced
        // nothing yet or produced something in the last 5 seconds, only this frame is dropped;
        // otherwise it is treated as stuck, its stack is logged and -13 is returned.
        if (pendingFrames.size() > 10) {
            if (outputThread == null || outputThread.isResponsive()) {
                Trace.logError("VideoHardwareEncoder", "Dropped frame, encoder queue full");
                return 1;
            } else {
                // fallback to sw
                outputThread.dumpStackTrace();
                Trace.logError("VideoHardwareEncoder", "encode fallback to sw for long time.");
                return -13;
            }
        }
        // The FrameInfo timestamp receives this millisecond value unchanged, while the codec gets
        // it converted to nanoseconds or microseconds below.
        final long presentationTimestampMs = frame.getTimestampMs();
        if (requestIFrame) {
            requestKeyFrame();
        }
        // Bytes for one 4:2:0 frame, for example 640x480 gives 460800; used only on the buffer
        // path.
        int bufferSize = frameHeight * frameWidth * 3 / 2; // Assumes 4:2:0 YUV!
        // pending frames
        FrameInfo.FrameInfoBuilder frameInfoBuilder = FrameInfo.builder().setTimestampUs(presentationTimestampMs)
                .setNeedsFlush(true)
                .setHeight(frameHeight)
                .setWidth(frameWidth)
                .setRotation(frame.getRotation());
        // Queued before submission so the output thread can already find it; on failure pollLast
        // removes this same entry from the tail.
        pendingFrames.offer(frameInfoBuilder);
        // encode
        int ret;
        if (surfaceMode) {
            ret = encodeTexture(TimeUnit.MILLISECONDS.toNanos(presentationTimestampMs), frame);
        } else {
            ret = encodeBuffer(TimeUnit.MILLISECONDS.toMicros(presentationTimestampMs), frame, bufferSize);
        }
        if (ret != 0) {
            pendingFrames.pollLast();
        }
        return ret;
    }

    /**
     * Draws the texture into the codec's input surface using the EGL context made current in
     * configureCodec. Rotation is forced to 0 because rotation travels to the consumer in
     * FrameInfo instead; swapBuffers stamps the frame with the nanosecond timestamp.
     */
    private int encodeTexture(final long presentationTimestampNs, VideoFrame videoFrame) {
        stateLock.check();
        try {
            GLES20.glClear(0x00004000); // GLES20.GL_COLOR_BUFFER_BIT
            final VideoFrame derotatedFrame =
                    new VideoFrame(videoFrame.getBuffer(), 0 /* rotation */,
                            TimeUnit.NANOSECONDS.toMillis(presentationTimestampNs));
            frameRenderer.render(derotatedFrame, glDrawer, null);
            eglHelper.swapBuffers(presentationTimestampNs);
            return 0;
        } catch (RuntimeException e) {
            Trace.logError("VideoHardwareEncoder", "encodeTexture failed" + e);
            return -1;
        }
    }

    /**
     * Copies the frame into a codec input buffer without waiting: returns 1 if no buffer is free,
     * -1 on codec errors or a too-small buffer, 0 once queued.
     */
    private int encodeBuffer(final long presentationTimestampUs, VideoFrame videoFrame, int bufferSize) {
        stateLock.check();
        final int index;
        try {
            index = mediaCodec.dequeueInputBuffer(0);
        } catch (IllegalStateException e) {
            Trace.logError("VideoHardwareEncoder", "dequeueInputBuffer failed:" + e);
            return -1;
        }
        // -1 is MediaCodec.INFO_TRY_AGAIN_LATER, returned because the timeout is 0.
        if (index == -1) {
            Trace.logDebug("VideoHardwareEncoder", "Dropped frame, no input buffers available");
            return 1; // Input buffer not available.
        }
        ByteBuffer buffer;
        try {
            if (DeviceUtils2.isAtLeastLollipop()) {
                buffer = mediaCodec.getInputBuffer(index);
            } else {
                buffer = mediaCodec.getInputBuffers()[index];
            }
            if (buffer == null) {
                return -1;
            }
        } catch (IllegalStateException e) {
            Trace.logError("VideoHardwareEncoder", "getInputBuffers failed:" + e);
            return -1;
        }
        // The I420 view is released on both the too-small path and the copy path.
        VideoFrame.I420Buffer i420 = videoFrame.getBuffer().toI420();
        if (buffer.capacity() < bufferSize) {
            i420.release();
            try {
                // An empty buffer is queued so the dequeued index is handed back to the codec
                // instead of being held.
                mediaCodec.queueInputBuffer(index, 0, 0, presentationTimestampUs, 0);
            } catch (IllegalStateException e) {
                Trace.logError("VideoHardwareEncoder", "queueInputBuffer failed:" + e);
            }
            return -1;
        }
        // yuvLayout 1 comes from the planar format and keeps I420; any other value, such as 14
        // from the semi-planar formats, converts to NV12 interleaved chroma.
        if (yuvLayout == 1) {
            YuvHelper.I420Copy(i420.getDataY(), i420.getStrideY(),
                    i420.getDataU(), i420.getStrideU(),
                    i420.getDataV(), i420.getStrideV(),
                    buffer, i420.getWidth(), i420.getHeight());
        } else {
            YuvHelper.I420ToNV12(i420.getDataY(), i420.getStrideY(),
                    i420.getDataU(), i420.getStrideU(),
                    i420.getDataV(), i420.getStrideV(),
                    buffer, i420.getWidth(), i420.getHeight());
        }
        i420.release();
        try {
            mediaCodec.queueInputBuffer(index, 0, bufferSize, presentationTimestampUs, 0);
            return 0;
        } catch (IllegalStateException e) {
            Trace.logError("VideoHardwareEncoder", "queueInputBuffer failed:" + e);
            return -1;
        }
    }

    /**
     * Full restart at the new size and input mode. If release fails its error code is returned and
     * the codec stays unset, so later encode calls return -7.
     */
    private int reconfigure(int width, int height, boolean useSurfaceMode) {
        stateLock.check();
        int ret = release();
        if (ret != 0) {
            return ret;
        }
        this.width = width;
        this.height = height;
        this.surfaceMode = useSurfaceMode;
        return configureCodec();
    }

    /**
     * Failures are only logged; the frame is still encoded.
     */
    private void requestKeyFrame() {
        stateLock.check();
        try {
            // Ask the codec to produce a key frame soon.
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mediaCodec.setParameters(params);
        } catch (IllegalStateException e) {
            Trace.logError("VideoHardwareEncoder", "requestKeyFrame failed:" + e);
        }
    }

    /**
     * Runs once at the end of the output thread's loop; a stop failure is only logged, while a
     * release failure is kept in asyncException for release() to turn into -1.
     */
    private void releaseOnOutputThread() {
        outputLock.check();
        Trace.logInfo("VideoHardwareEncoder", "Releasing MediaCodec on output thread");
        try {
            mediaCodec.stop();
        } catch (Exception e) {
            Trace.logError("VideoHardwareEncoder", "Media encoder stop failed:" + e);
        }
        try {
            mediaCodec.release();
        } catch (Exception e) {
            Trace.logError("VideoHardwareEncoder", "Media encoder release failed:" + e);
            asyncException = e;
        }
        // Dropped so key frames from the next codec never get this codec's config data.
        configFrame = null;
        Trace.logInfo("VideoHardwareEncoder", "Release on output thread done");
    }

    /**
     * Only stored here; deliverOutput compares it with currentBitrate, in bits per second, and
     * applies it when the next non-config output buffer arrives.
     */
    @Keep
    private void setBitrates(int bitrate) {
        this.targetBitrate = bitrate;
    }

    @Keep
    private void setFramerate(int framerate) {
        this.targetFrameRate = framerate;
    }

    /**
     * Maps a buffer color format to the layout code used by encodeBuffer; the listed semi-planar
     * formats all map to 14 and any other value throws.
     */
    private static int toYuvLayout(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return 1;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
            case 2141391876: // QCOM YUV420 packed semi-planar 32m
                return 14;
            default:
                throw new IllegalArgumentException("Unsupported colorFormat: " + colorFormat);
        }
    }

    /**
     * Named nrtc_enc_out plus a counter, for example nrtc_enc_out1 for the first thread created in
     * the process.
     */
    class OutputThread extends Thread {

        private AtomicLong lastOutputTime = new AtomicLong();

        OutputThread() {
            super("nrtc_enc_out" + threadCount.incrementAndGet());
        }

        @Override
        public void run() {
            while (running) {
                deliverOutput();
            }
            // Reached only after running turns false, so the codec is stopped on the same thread
            // that was dequeuing from it.
            releaseOnOutputThread();
        }

        /**
         * True if no output has been seen yet (time 0) or the last one was under 5 seconds ago;
         * for example output 6000 ms ago gives false.
         */
        boolean isResponsive() {
            long last = lastOutputTime.get();
            return (last == 0) || ((SystemClock.elapsedRealtime() - last) < 5000L);
        }

        /**
         * Called from the encode thread to log where this output thread is stuck.
         */
        void dumpStackTrace() {
            StackTraceElement[] elements = getStackTrace();
            if (elements.length > 0) {
                Trace.logInfo("VideoHardwareEncoder", "OutputThread thread stacks trace:");
                for (StackTraceElement each : elements) {
                    Trace.logInfo("VideoHardwareEncoder", each.toString());
                }
            }
        }

        /**
         * Waits up to 100 ms (100000 µs) for one encoded buffer and handles it. Negative indexes
         * such as try-again or format changes are skipped. An IllegalStateException sets
         * outputFailed while the loop keeps running until release.
         */
        private void deliverOutput() {
            outputLock.check();
            final MediaCodec.BufferInfo info;
            try {
                info = new MediaCodec.BufferInfo();
                final int index = mediaCodec.dequeueOutputBuffer(info, 100000L);
                if (index < 0) {
                    return;
                }
                ByteBuffer buffer;
                if (DeviceUtils2.isAtLeastLollipop()) {
                    buffer = mediaCodec.getOutputBuffer(index);
                } else {
                    buffer = mediaCodec.getOutputBuffers()[index];
                }
                if (buffer == null) {
                    return;
                }
                final int codecFlags = info.flags;
                // Limits the buffer to the valid bytes so the put calls below copy exactly
                // info.size bytes.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                if ((codecFlags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Trace.logDebug("VideoHardwareEncoder", "Config frame generated. Offset: " + info.offset + ". Size: " + info.size);
                    // The copy leaves configFrame's position at its end, which is why it is
                    // rewound before each use.
                    configFrame = ByteBuffer.allocateDirect(info.size);
                    configFrame.put(buffer);
                } else {
                    Bundle bitrateUpdate = new Bundle();
                    if (currentBitrate != targetBitrate) {
                        bitrateUpdate.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, targetBitrate);
                        currentBitrate = targetBitrate;
                    }
                    // Handle bitrate change.
                    if (!bitrateUpdate.isEmpty()) {
                        try {
                            mediaCodec.setParameters(bitrateUpdate);
                        } catch (IllegalStateException e) {
                            Trace.logError("VideoHardwareEncoder", "updateBitrate failed:" + e);
                        }
                    }
                    final boolean isKeyFrame = (codecFlags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
                    if (isKeyFrame) {
                        Trace.logDebug("VideoHardwareEncoder", "Sync frame generated");
                    }
                    final ByteBuffer frameBuffer;
                    if (isKeyFrame && (codecType == VideoCodecType.H264 || codecType == VideoCodecType.H265)
                            && configFrame != null) {
                        Trace.logDebug("VideoHardwareEncoder", "Prepending config frame of size " + configFrame.capacity()
                                + " to output buffer with offset " + info.offset + ", size " + info.size);
                        // For H.264/H.265 key frames prepend the config frame at the start.
                        frameBuffer = ByteBuffer.allocateDirect(info.size + configFrame.capacity());
                        configFrame.rewind();
                        frameBuffer.put(configFrame);
                    } else {
                        frameBuffer = ByteBuffer.allocateDirect(info.size);
                    }
                    frameBuffer.put(buffer);
                    // Rewound so the consumer reads from byte 0.
                    frameBuffer.rewind();
                    // Outputs are matched to submissions in FIFO order; with no queued builder the
                    // encoded data is discarded.
                    FrameInfo.FrameInfoBuilder pendingFrameInfo = pendingFrames.poll();
                    if (pendingFrameInfo != null) {
                        pendingFrameInfo.setKeyFrame(isKeyFrame);
                        FrameInfo frameInfo = pendingFrameInfo.build();
                        consecutiveDrops.set(0);
                        // Skipped once release has started or when there is no Looper on the
                        // encode thread.
                        if (running && handler != null) {
                            handler.post(new FrameDeliveryTask(this, frameBuffer, frameInfo));
                        }
                    }
                }
                // Updated for config buffers too, which feeds isResponsive.
                lastOutputTime.set(SystemClock.elapsedRealtime());
                mediaCodec.releaseOutputBuffer(index, false);
            } catch (IllegalStateException e) {
                Trace.logError("VideoHardwareEncoder", "deliverOutput failed:" + e);
                outputFailed = true;
            }
        }

        /**
         * Forwards one encoded frame to native code; checks running again because release may have
         * started after the frame was posted.
         */
        final void deliverFrame(ByteBuffer frameBuffer, FrameInfo frameInfo) {
            if (!running) {
                return;
            }
            stateLock.check();
            nativeOnEncodedFrame(nativeHandle, frameBuffer, frameInfo.width, frameInfo.height,
                    frameInfo.timestampUs, frameInfo.keyFrame, frameInfo.rotation, frameInfo.needsFlush);
        }
    }

    /**
     * Release path used when no output thread exists. Any exception from stop or release is
     * caught, so the latch is always counted down last, after asyncException is set for the
     * waiting release() to read.
     */
    final void releaseOnReleaseThread(CountDownLatch latch) {
        Trace.logInfo("VideoHardwareEncoder", "Releasing MediaCodec on release thread");
        try {
            mediaCodec.stop();
        } catch (Exception e) {
            Trace.logError("VideoHardwareEncoder", "Media encoder stop failed" + e);
        }
        try {
            mediaCodec.release();
        } catch (Exception e) {
            Trace.logError("VideoHardwareEncoder", "Media encoder release failed" + e);
            // Propagate exceptions caught during release back to the calling thread.
            asyncException = e;
        }
        configFrame = null;
        Trace.logInfo("VideoHardwareEncoder", "Release on release thread done");
        latch.countDown();
    }

    @Keep
    private static native void nativeOnEncodedFrame(long nativeHandle, ByteBuffer frameBuffer, int frameWidth
            , int frameHeight, long timestampUs
            , boolean isKeyFrame, int rotation, boolean needsFlush);

    /**
     * Per-frame metadata handed to native code together with the encoded bytes.
     */
    static class FrameInfo {
        final int width;
        final int height;
        final long timestampUs;
        final boolean keyFrame;
        final int rotation;
        final boolean needsFlush;
        final Integer extra;

        private FrameInfo(int width, int height, long timestampUs, boolean keyFrame,
                          int rotation, boolean needsFlush, Integer extra) {
            this.width = width;
            this.height = height;
            this.timestampUs = timestampUs;
            this.keyFrame = keyFrame;
            this.rotation = rotation;
            this.needsFlush = needsFlush;
            this.extra = extra;
        }

        public static FrameInfo.FrameInfoBuilder builder() {
            return new FrameInfo.FrameInfoBuilder();
        }

        /**
         * Built in two steps: encode fills size, timestamp, rotation and the flush flag, and the
         * output thread sets keyFrame just before build.
         */
        public static class FrameInfoBuilder {
            private int width;
            private int height;
            private long timestampUs;
            private boolean keyFrame;
            private int rotation;
            private boolean needsFlush;
            private Integer extra;

            private FrameInfoBuilder() {
            }

            FrameInfo.FrameInfoBuilder setWidth(int width) {
                this.width = width;
                return this;
            }

            FrameInfo.FrameInfoBuilder setHeight(int height) {
                this.height = height;
                return this;
            }

            FrameInfo.FrameInfoBuilder setTimestampUs(long timestampUs) {
                this.timestampUs = timestampUs;
                return this;
            }

            FrameInfo.FrameInfoBuilder setKeyFrame(boolean keyFrame) {
                this.keyFrame = keyFrame;
                return this;
            }

            FrameInfo.FrameInfoBuilder setRotation(int rotation) {
                this.rotation = rotation;
                return this;
            }

            FrameInfo.FrameInfoBuilder setNeedsFlush(boolean needsFlush) {
                this.needsFlush = needsFlush;
                return this;
            }

            FrameInfo build() {
                return new FrameInfo(width, height, timestampUs, keyFrame, rotation, needsFlush, extra);
            }
        }
    }
}
