/*
 * Wraps an Android MediaCodec hardware decoder for native code. init configures and starts the
 * codec, decode copies each compressed frame into an input buffer, and a dedicated output thread
 * drains decoded buffers and hands them to native callbacks. Decoded frames go out either as byte
 * buffers with stride and slice height, or, when a SurfaceTextureHelper is given, are rendered
 * into its Surface and delivered as an OES texture through onTextureFrame. Submit time and
 * rotation travel from decode to the output thread through frameQueue in FIFO order. Size fields
 * are shared under sizeLock, the single in-flight texture frame under textureLock.
 */
package com.netease.nrtc.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import com.netease.nrtc.base.CodecSupport;
import com.netease.nrtc.base.DeviceUtils2.SdkVersion;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.NativeMember;
import com.netease.nrtc.base.HandlerUtils.HandlerPoster;
import com.netease.nrtc.base.HandlerUtils.ThreadChecker;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

@TargetApi(19)
@NativeMember
public class VideoHardwareDecoder implements SurfaceTextureHelper.TextureFrameListener {

    /**
     * Metadata recorded by decode for each queued frame; the output thread polls one entry per
     * output buffer to get rotation and decode time.
     */
    private static class InputFrame {
        final long presentationTimeUs;
        /**
         * SystemClock.elapsedRealtime in milliseconds at submission; subtracted from the time the
         * output buffer arrives to give decodeTimeMs.
         */
        final long submitTimeMs;
        final int rotation;
        InputFrame(long presentationTimeUs, long submitTimeMs, int rotation) {
            this.presentationTimeUs = presentationTimeUs;
            this.submitTimeMs = submitTimeMs;
            this.rotation = rotation;
        }
    }

    /**
     * Metadata of a frame released to the Surface, kept until onTextureFrame receives the matching
     * texture.
     */
    private static class OutputFrame {
        final int width;
        final int height;
        final int rotation;
        final long presentationTimeUs;
        final int decodeTimeMs;
        /**
         * elapsedRealtimeNanos when the buffer was released for rendering; onTextureFrame turns
         * the gap into queueDelayUs.
         */
        final long queuedAtNanos;

        OutputFrame(int width, int height, int rotation, long presentationTimeUs, int decodeTimeMs,
                    long queuedAtNanos) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.presentationTimeUs = presentationTimeUs;
            this.decodeTimeMs = decodeTimeMs;
            this.queuedAtNanos = queuedAtNanos;
        }
    }

    private String codecName;
    private VideoCodecType codecType;
    private int colorFormat;
    /**
     * Created in init, so decode, restartDecoder and initDecodeInternal must all run on the thread
     * that called init.
     */
    private ThreadChecker threadChecker;

    // MediaCodec线程检测
    private ThreadChecker outputThreadChecker;

    /**
     * Written by the decode thread and read by the output thread; the deque is thread-safe, and
     * pollLast lets decode take back the entry it just offered.
     */
    private final BlockingDeque<InputFrame> frameQueue;

    /**
     * Set to null by stopDecoder; while null, decode returns -7.
     */
    private MediaCodec codec = null;

    // 使用 SurfaceTextureHelper 时,此字段不为空
    private Surface surface = null;

    // 硬解后,可以直接把结果绘制到此 texture 对应的 surface 上
    private SurfaceTextureHelper surfaceHelper = null;

    /**
     * Non-null means a codec session is running; initDecodeInternal refuses to start a second one.
     */
    private Thread outputThread;

    // codec 相关的标志(正在运行, 等待关键帧,已经获取过数据)
    private volatile boolean running = false;
    /**
     * Written only on the output thread. Once the first buffer has come out, a later format change
     * to a different size is treated as an error.
     */
    private boolean outputStarted;
    private boolean waitingForKeyFrame;

    // 指向 native 层对应的解码器对象
    private long nativeContext = 0;

    private final long traceId;

    /**
     * Guards width, height, stride and sliceHeight, which the decode thread sets at init and the
     * output thread updates on format changes.
     */
    private final Object sizeLock = new Object();
    private int width;
    private int height;
    private int stride;
    private int sliceHeight;

    /**
     * Guards pendingTexture, shared between the output thread and the onTextureFrame callback.
     */
    private final Object textureLock = new Object();
    private OutputFrame pendingTexture; // 当`surface`不为空时,指向绘制到SurfaceTexture的Frame

    /**
     * Set on the output thread, then read and cleared by stopDecoder, which turns it into return
     * code -1.
     */
    private volatile Exception error = null;

    // 构造函数
    VideoHardwareDecoder(String codecName, VideoCodecType codecType, int colorFormat, long nativeContext, long traceId) {
        this.codecName = codecName;
        this.codecType = codecType;
        this.colorFormat = colorFormat;
        this.frameQueue = new LinkedBlockingDeque<>();
        this.nativeContext = nativeContext;
        this.traceId = traceId;
    }

    @NativeMember
    public int init(int width, int height, SurfaceTextureHelper surfaceTextureHelper) {
        threadChecker = new ThreadChecker();

        if (surfaceTextureHelper != null) {
            this.surfaceHelper = surfaceTextureHelper;
            this.surface = new Surface(surfaceHelper.getSurfaceTexture());
            this.surfaceHelper.startListening(this);
        }

        return initDecodeInternal(width, height);
    }

    /**
     * Reuses the existing Surface. Clearing frameQueue drops metadata of frames from the old
     * session, which would otherwise be paired with new outputs.
     */
    private int restartDecoder(int width, int height) {
        threadChecker.checkIsOnValidThread();
        int ret = stopDecoder();
        if (ret != 0) {
            return ret;
        }
        frameQueue.clear();
        return initDecodeInternal(width, height);
    }

    private int initDecodeInternal(int width, int height) {
        threadChecker.checkIsOnValidThread();
        Trace.info("VideoHardwareDecoder", traceId, "init:" + width + "x" + height);

        if (outputThread != null) {
            Trace.error("VideoHardwareDecoder", traceId, "initDecodeInternal called while the codec is already running");
            return -1;
        }

        this.width = width;
        this.height = height;
        // stride and sliceHeight start equal to the frame size and are replaced later if the
        // output format reports them.
        this.stride = width;
        this.sliceHeight = height;

        outputStarted = false;
        waitingForKeyFrame = true;
        codec = MediaCodecHelper.createCodec(codecName);

        if (codec == null) {
            return -1;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(codecType.mimeType(), width, height);
            // A color format is requested only for byte-buffer output; when rendering to a Surface
            // the codec chooses its own.
            if (surface == null) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            }
            Trace.info("VideoHardwareDecoder", traceId, "configure surface: " + (surface != null) + ",format:" + format.toString());
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (IllegalStateException e) {
            Trace.error("VideoHardwareDecoder", traceId, "initDecode failed:" + e);
            codec.release();
            codec = null;
            release();
            return -1;
        }

        // running must be true before the thread starts, or its loop would exit at once.
        running = true;
        outputThread = createOutputThread();
        outputThread.start();

        Trace.debug("VideoHardwareDecoder", traceId, "initDecodeInternal done");

        return 0;
    }

    @NativeMember
    public int release() {
        Trace.debug("VideoHardwareDecoder", traceId, "release");

        int ret = stopDecoder();

        if (surface != null) {
            surface.release();
            surface = null;
            surfaceHelper.dispose();
            surfaceHelper = null;
        }
        // Drops metadata of a frame that was rendered but not yet delivered.
        synchronized (textureLock) {
            pendingTexture = null;
        }
        frameQueue.clear();

        return ret;
    }

    private int stopDecoder() {
        // Stop the output thread.
        if (outputThread == null) {
            Trace.debug("VideoHardwareDecoder", traceId,"release: Decoder is not running.");
            return 0;
        }

        try {
            running = false;

            if (!HandlerPoster.join(outputThread, 5000L)) {
                Trace.error("VideoHardwareDecoder", traceId, "Media decoder release timeout");
                return -6;
            }

            if (error == null) {
                return 0;
            } else {
                Trace.error("VideoHardwareDecoder", "Media decoder release error:" + new RuntimeException(error));
                error = null;
                return -1;
            }
        } finally {
            codec = null;
            outputThread = null;
        }
    }

    // 上层调用,解码指定数据
    @NativeMember
    public int decode(ByteBuffer buffer, int size, int width, int height, boolean isKeyFrame, boolean isComplete, int rotation, long inputTimeStampNs) {
        threadChecker.checkIsOnValidThread();

        if (codec == null) {
            Trace.debug("VideoHardwareDecoder", traceId, "decode uninitalized, codec: " + codecName);
            return -7;
        }

        if (buffer == null) {
            Trace.error("VideoHardwareDecoder", traceId, "decode() - no input data");
            return 1;
        }

        int curWidth;
        int curHeight;
        synchronized (sizeLock) {
            curWidth = this.width;
            curHeight = this.height;
        }

        if (width * height > 0 && (width != curWidth || height != curHeight)) {
            int ret = restartDecoder(width, height);
            if (ret != 0) {
                return ret;
            }
        }

        // Right after init or a restart, only a complete key frame is accepted; anything else is
        // rejected with 1.
        if (waitingForKeyFrame) {
            if (!isKeyFrame) {
                Trace.error("VideoHardwareDecoder", traceId, "decode() - key frame required first");
                return 1;
            }
            if (!isComplete) {
                Trace.error("VideoHardwareDecoder", traceId, "decode() - complete frame required first");
                return 1;
            }
        }

        int index;
        try {
            // Waits up to 500000 microseconds, that is 500 ms, for a free input buffer.
            index = codec.dequeueInputBuffer(500000);
        } catch (IllegalStateException e) {
            Trace.error("VideoHardwareDecoder", traceId, "dequeueInputBuffer failed:" + e);
            return -1;
        }

        if (index < 0) {
            Trace.error("VideoHardwareDecoder", traceId, "decode() - no HW buffers available; decoder falling behind");
            return -1;
        }

        ByteBuffer inputBuffer;
        try {
            // getInputBuffer is available from Lollipop; older releases index the buffer array
            // instead.
            if (SdkVersion.isLollipopOrHigher()) {
                inputBuffer = codec.getInputBuffer(index);
            } else {
                inputBuffer = codec.getInputBuffers()[index];
            }
        } catch (IllegalStateException e) {
            Trace.error("VideoHardwareDecoder", traceId, "getInputBuffers failed:" + e);
            return -1;

        }

        if (inputBuffer == null || inputBuffer.capacity() < size) {
            Trace.error("VideoHardwareDecoder", traceId, "decode() - HW buffer too small");
            return -1;
        }

        // Copies all remaining bytes of the source, then limits the buffer to the first size bytes
        // from position 0, matching the offset 0 and size given to queueInputBuffer.
        inputBuffer.clear();
        inputBuffer.put(buffer);
        inputBuffer.position(0);
        inputBuffer.limit(size);

        // MediaCodec 的 presentationTime 使用的是 us 单位的
        long presentationTimeUs = TimeUnit.NANOSECONDS.toMicros(inputTimeStampNs);
        // Offered before queueing so the entry already waits when the output appears; it is
        // removed again if queueing fails.
        frameQueue.offer(new InputFrame(presentationTimeUs, SystemClock.elapsedRealtime(), rotation));

        try {
            codec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
        } catch (IllegalStateException e) {
            Trace.error("VideoHardwareDecoder", traceId, "queueInputBuffer failed:" + e);
            frameQueue.pollLast();
            return -1;
        }

        // Cleared only after a successful queue, so a failed key frame keeps the decoder waiting
        // for the next one.
        if (waitingForKeyFrame) {
            waitingForKeyFrame = false;
        }

        return 0;
    }

    private Thread createOutputThread() {
        // outputThreadChecker is created inside run, binding it to this thread. The codec is
        // released here after the loop ends, so it is never released while deliverDecodedFrame is
        // using it.
        return new Thread("hw_v_decode_output") {
            @Override
            public void run() {
                outputThreadChecker = new ThreadChecker();
                while (running) {
                    deliverDecodedFrame();
                }
                releaseOnOutputThread();
            }
        };
    }

    private void deliverDecodedFrame() {
        outputThreadChecker.checkIsOnValidThread();

        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The 100000 us timeout bounds how long one loop pass blocks, and so how quickly a
            // cleared running flag is noticed.
            int index = codec.dequeueOutputBuffer(info, 100000);

            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onOutputFormatChanged(codec.getOutputFormat());
                return;
            }
            // Other negative results, such as no buffer ready yet, are logged and skipped.
            if (index < 0) {
                Trace.debug("VideoHardwareDecoder", traceId, "dequeueOutputBuffer returned " + index);
                return;
            }

            Integer decodeTimeMs = 0;
            int outputRotation = 0;
            // One entry is consumed per output buffer. When the queue is empty, decode time and
            // rotation default to 0.
            InputFrame input = frameQueue.poll();
            if (input != null) {
                decodeTimeMs = (int)(SystemClock.elapsedRealtime() - input.submitTimeMs);
                outputRotation = input.rotation;
            }
            outputStarted = true;

            if (surfaceHelper != null) {
                // surface 已绑定到 OpenGL, 因此, 解码数据可直接渲染.
                // 直接由硬件完成颜色格式的转换.
                deliverTextureFrame(index, info, outputRotation, decodeTimeMs);
            } else {
                deliverByteBufferFrame(index, info, outputRotation, decodeTimeMs);
            }
        } catch (IllegalStateException e) {
            Trace.error("VideoHardwareDecoder", traceId, "deliverDecodedFrame failed: " + e);
        }
    }

    /**
     * Sizes are copied under the lock because the output format can change them. A YUV 4:2:0 frame
     * needs width*height*3/2 bytes, for example 460800 for 640x480; a smaller buffer is dropped.
     */
    private void deliverByteBufferFrame(int index, MediaCodec.BufferInfo info, int rotation, Integer decodeTimeMs) {
        int curWidth;
        int curHeight;
        int curStride;
        int curSliceHeight;
        synchronized (sizeLock) {
            curWidth = width;
            curHeight = height;
            curStride = stride;
            curSliceHeight = sliceHeight;
        }

        if (info.size < curWidth * curHeight * 3 / 2) { // YUV420(4:2:0)
            Trace.error("VideoHardwareDecoder", traceId, "Insufficient output buffer size: " + info.size);
            codec.releaseOutputBuffer(index, false);
            return;
        }

        // 输出缓冲区小于 stride 所需大小时, 按实际大小推算 stride
        if (info.size < curStride * curHeight * 3 / 2 && curSliceHeight == curHeight && curStride > curWidth) {
            curStride = info.size * 2 / (curHeight * 3);
        }

        ByteBuffer buffer;
        try {
            if (SdkVersion.isLollipopOrHigher()) {
                buffer = codec.getOutputBuffer(index);
            } else {
                buffer = codec.getOutputBuffers()[index];
            }

            // A null buffer is handed back to the codec and the frame is dropped.
            if (buffer == null) {
                codec.releaseOutputBuffer(index, false);
                return;
            }
        } catch (IllegalStateException e) {
            Trace.error("VideoHardwareDecoder", traceId, "getOutputBuffers failed:" + e);
            return;
        }

        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);

        // slice makes the frame data start at index 0 with capacity info.size for the native side.
        buffer = buffer.slice();
        // Microseconds to nanoseconds.
        long timeStamp = info.presentationTimeUs * 1000;
        nativeOnDecodedByteFrame(nativeContext, buffer, colorFormat, curStride, curSliceHeight, curWidth, curHeight, timeStamp, rotation, decodeTimeMs);
        // Released only after the native call returns, since releasing gives the buffer memory
        // back to the codec.
        codec.releaseOutputBuffer(index, false);
    }

    /**
     * Only one frame at a time may wait on the Surface. If the previous one has not reached
     * onTextureFrame yet, this buffer is released without rendering. Otherwise its metadata is
     * stored first, then it is rendered with releaseOutputBuffer(index, true).
     */
    private void deliverTextureFrame(int index, MediaCodec.BufferInfo info, int rotation, Integer decodeTimeMs) {
        int curWidth;
        int curHeight;
        synchronized (sizeLock) {
            curWidth = width;
            curHeight = height;
        }
        synchronized (textureLock) {
            if (pendingTexture != null) {
                codec.releaseOutputBuffer(index, false);
            } else {
                pendingTexture = new OutputFrame(curWidth,
                        curHeight,
                        rotation,
                        info.presentationTimeUs,
                        decodeTimeMs,
                        SystemClock.elapsedRealtimeNanos());
                codec.releaseOutputBuffer(index, true);
            }
        }
    }

    @Override
    public void onTextureFrame(int oesTextureId, float[] transformMatrix, long timestampNs) {

        int width, height, rotation, decodeTime;
        long timestamp;
        int queueDelayUs;
        synchronized (textureLock) {
            if (pendingTexture == null) {
                throw new IllegalStateException("Rendered texture metadata was null in onTextureFrameAvailable.");
            }
            width = pendingTexture.width;
            height = pendingTexture.height;
            rotation = pendingTexture.rotation;
            decodeTime = pendingTexture.decodeTimeMs;
            timestamp = pendingTexture.presentationTimeUs * 1000L;
            queueDelayUs = (int)TimeUnit.NANOSECONDS.toMicros(SystemClock.elapsedRealtimeNanos() - pendingTexture.queuedAtNanos);
            pendingTexture = null;
        }
        nativeOnDecodedTextureFrame(nativeContext, oesTextureId, transformMatrix, width, height, timestamp, rotation, decodeTime, queueDelayUs);
    }

    private void onOutputFormatChanged(MediaFormat format) {
        outputThreadChecker.checkIsOnValidThread();
        Trace.debug("VideoHardwareDecoder", traceId, "Format changed:" + format.toString());

        int newWidth;
        int newHeight;
        // Crop bounds are inclusive: crop-left 0 and crop-right 1279 give a width of 1280.
        if (format.containsKey("crop-left") && format.containsKey("crop-right") && format.containsKey("crop-bottom") && format.containsKey("crop-top")) {
            // 裁剪后的宽高
            newWidth = 1 + format.getInteger("crop-right") - format.getInteger("crop-left");
            newHeight = 1 + format.getInteger("crop-bottom") - format.getInteger("crop-top");
        } else {
            newWidth = format.getInteger("width");
            newHeight = format.getInteger("height");
        }

        synchronized (sizeLock) {
            // Before the first output, the size may change freely. Afterwards, a mismatch stops
            // the output loop through setError, and stopDecoder later reports -1.
            if (outputStarted && (width != newWidth || height != newHeight)) {
                setError(new RuntimeException("Unexpected size change. Configured " + width + "x" + height + ". New " + newWidth + "x" + newHeight));
                return;
            }
            width = newWidth;
            height = newHeight;
        }

        // Only byte-buffer output depends on the color format; an unsupported format stops the
        // decoder the same way.
        if (surfaceHelper == null && format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            Trace.info("VideoHardwareDecoder", traceId, "Color: 0x" + Integer.toHexString(colorFormat));
            if (!isColorFormatSupported(colorFormat)) {
                setError(new IllegalStateException("Unsupported color format: " + colorFormat));
                return;
            }
        }

        synchronized (sizeLock) {
            // If the format lacks a key, the previous value stays. Both are then raised to at
            // least the frame size, so a reported stride of 0 becomes the width.
            if (format.containsKey("stride")) {
                stride = format.getInteger("stride");
            }
            if (format.containsKey("slice-height")) {
                sliceHeight = format.getInteger("slice-height");
            }
            Trace.info("VideoHardwareDecoder", traceId, "Frame stride and slice height: " + stride + " x " + sliceHeight);
            stride = Math.max(width, stride);
            sliceHeight = Math.max(height, sliceHeight);
        }
    }

    /**
     * A stop failure is only logged; a release failure is stored in error so that stopDecoder
     * returns -1.
     */
    private void releaseOnOutputThread() {
        outputThreadChecker.checkIsOnValidThread();
        Trace.debug("VideoHardwareDecoder", traceId, "Releasing MediaCodec on output thread");

        try {
            codec.stop();
        } catch (Exception e) {
            Trace.error("VideoHardwareDecoder", traceId, "Media decoder stop failed:" + e);
        }
        try {
            codec.release();
        } catch (Exception e) {
            Trace.error("VideoHardwareDecoder", traceId, "Media decoder release failed:" + e);
            // Propagate exceptions caught during release back to the main thread.
            error = e;
        }
        Trace.debug("VideoHardwareDecoder", traceId, "Release on output thread done");
    }

    /**
     * Must run on the output thread. Clearing running ends the loop after the current pass, which
     * then releases the codec.
     */
    private void setError(Exception error) {
        outputThreadChecker.checkIsOnValidThread();

        running = false;
        this.error = error;
    }

    /**
     * Checks against MediaCodecHelper.supportedColorFormats.
     */
    private boolean isColorFormatSupported(int colorFormat) {
        return CodecSupport.isColorFormatSupported(MediaCodecHelper.supportedColorFormats, colorFormat);
    }

    /**
     * Implemented natively; nativePtr is the nativeContext given at construction, and timestampNs
     * is the presentation time in nanoseconds.
     */
    @NativeMember
    private static native void nativeOnDecodedByteFrame(long nativePtr, ByteBuffer buffer, int format, int stride,
            int slice, int width, int height, long timestampNs, int rotation, int decodeTimeMs);

    /**
     * Implemented natively with the same nativeContext; queueDelayUs is the time from rendering
     * request to texture callback.
     */
    @NativeMember
    private static native void nativeOnDecodedTextureFrame(long nativePtr, int oesTextureId, float[] transformMatrix,
            int width, int height, long timestampNs, int rotation, int decodeTimeMs, int queueDelayUs);
}
