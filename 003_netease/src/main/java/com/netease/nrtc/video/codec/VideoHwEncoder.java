/*
 * Wraps an Android MediaCodec H.264 encoder in constant-bitrate mode and drives it by buffer index
 * from a single thread. init picks a candidate through HwEncoderSelector, configures and starts
 * the codec, and records the calling thread. After that, release, dequeueInputBuffer,
 * encodeBuffer, setBitrates, dequeueOutputBuffer and releaseOutputBuffer all insist on running on
 * that thread. A frame flows as follows: the caller writes into an input buffer from
 * getInputBuffers at an index from dequeueInputBuffer, queues it with encodeBuffer, fetches the
 * encoded data with dequeueOutputBuffer, then hands the index back with releaseOutputBuffer. Codec
 * config output is kept and prepended to every H.264 key frame. A separate Handler path later
 * passes a stored gop id to a native method.
 */
package com.netease.nrtc.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.KeepForNative;
import com.netease.nrtc.base.thread.HandlerScheduler;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@TargetApi(19)
@KeepForNative
public class VideoHwEncoder
{
    /**
     * Set by init once an encoder candidate is found; cleared again by the init catch block and by
     * release.
     */
    @KeepForNative
    private static VideoHwEncoder runningInstance = null;

    // Media codec encoder.
    @KeepForNative
    private MediaCodec mediaCodec;
    /**
     * The codec's output buffer array, indexed by the values MediaCodec.dequeueOutputBuffer
     * returns; it is re-read whenever the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    @KeepForNative
    private ByteBuffer [] outputBuffers;
    /**
     * The thread that ran init. A non-null value means an encoder is active, so a second init
     * returns false; checkOnMediaCodecThread compares thread ids against it.
     */
    @KeepForNative
    private Thread mediaCodecThread;
    /**
     * The input color format taken from the selector candidate and also written into the
     * MediaFormat.
     */
    @KeepForNative
    private int colorFormat;
    @KeepForNative
    private int width;
    @KeepForNative
    private int height;
    /**
     * The codec type passed to init. Only 4 (hw_h264 in CodecUtils) produces an encoder, and
     * dequeueOutputBuffer checks it before prepending config data.
     */
    @KeepForNative
    private int videoCodecType;
    /**
     * A direct-buffer copy of the most recent BUFFER_FLAG_CODEC_CONFIG output; it is rewound and
     * copied in front of each key frame.
     */
    @KeepForNative
    private ByteBuffer configData = null;

    // Trigger deliver in few ms
    Handler deliveryHandler = new Handler(Looper.myLooper());
    /**
     * The gop id written by deliverPendingOutputs and read when deliverRunnable fires;
     * clearDeliverRunnable resets it to 0.
     */
    private long pendingDeliverTimestamp;

    /**
     * Returns false when an encoder already exists, when the type is not 4, when no candidate or
     * codec can be obtained, or when configure or start throws. For example, init(4, 640, 480,
     * 500000, 15) requests 640x480 H.264 at 500000 bps CBR and 15 fps, with a key frame interval
     * of 30 (seconds, per MediaFormat).
     */
    @KeepForNative
    boolean init(int videoCodecType, int width, int height, int minBitrate, int fps)
    {
        Trace.info("VideoHwEncoder", "init hw encoder: " + videoCodecType +
                " : " + width + " x " + height + ". @ " + minBitrate + " bps. Fps: " + fps + ".");
        this.width = width;
        this.height = height;

        if (mediaCodecThread != null) {
            Trace.error("VideoHwEncoder", "HW Encoder already exist!");
            return false;
        }

        String mimeType = null;
        HwEncoderSelector.EncoderCandidate candidate = null;
        // Any other type leaves candidate null, so the check below fails before any state is
        // touched.
        if (videoCodecType == 4) {
            mimeType = "video/avc";
            candidate = HwEncoderSelector.findEncoder(mimeType, HwEncoderSelector.encoderColorFormats, HwEncoderSelector.encoderVendorPrefixes);
        }

        if (candidate == null) {
            Trace.error("VideoHwEncoder", "Can not find HW encoder for " + videoCodecType);
            return false;
        }


        // The owner thread and instance are published before the codec is built; the catch block
        // rolls both back if anything throws.
        runningInstance = this;
        colorFormat = candidate.colorFormat;
        mediaCodecThread = Thread.currentThread();

        try {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, minBitrate);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, candidate.colorFormat);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 30);
            // This runs after the standard keys, so a candidate extra with the same key, such as
            // the bitrate mode, overwrites the value set above.
            applyExtraFormat(format, candidate.extraFormat);
            Trace.info("VideoHwEncoder", "Format: " + format);

            mediaCodec = HwEncoderSelector.createMediaCodec(candidate.codecName);
            this.videoCodecType = videoCodecType;

            if (mediaCodec == null) {
                Trace.error("VideoHwEncoder", "Can not create media encoder");
                return false;
            }

            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            outputBuffers = mediaCodec.getOutputBuffers();
            Trace.info("VideoHwEncoder", "Output buffers: " + outputBuffers.length);
        } catch (Exception e) {
            Trace.error("VideoHwEncoder", "init hw encoder failed" + e);
            // Releases a codec that was created but failed during configure or start.
            if (mediaCodec != null) {
                mediaCodec.release();
                mediaCodec = null;
            }
            mediaCodecThread = null;
            runningInstance = null;
            return false;
        }
        return true;
    }

    /**
     * Copies candidate-specific keys into the format according to each value's runtime type. A
     * null map does nothing. Null values, and values that are not Integer, Long, Float or String,
     * are skipped without notice.
     */
    private static void applyExtraFormat(MediaFormat format, Map<String, Object> extraFormat) {
        if (extraFormat == null)
            return;

        for (String key : extraFormat.keySet()) {
            Object value = extraFormat.get(key);
            if (value == null)
                continue;
            if (value instanceof Integer) {
                format.setInteger(key, (Integer)value);
            } else if (value instanceof Long) {
                format.setLong(key, (Long)value);
            } else if (value instanceof Float) {
                format.setFloat(key, (Float)value);
            } else if (value instanceof String) {
                format.setString(key, (String)value);
            }
        }
    }

    /**
     * Must run on the init thread. Stop and release happen on a new thread while this thread waits
     * on the latch for up to 1000 ms, logging a timeout if HandlerScheduler.await returns false.
     * The fields are cleared either way.
     */
    @KeepForNative
    void release() {
        Trace.info("VideoHwEncoder", "release encoder");
        checkOnMediaCodecThread();

        final CountDownLatch latch = new CountDownLatch(1);
        Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Trace.debug("VideoHwEncoder", "release hw encoder on release thread");
                    mediaCodec.stop();
                    mediaCodec.release();
                    Trace.info("VideoHwEncoder", "release hw encoder on release thread done");
                } catch (Exception e) {
                    Trace.error("VideoHwEncoder", "encoder release failed" + e);
                }
                // The countdown sits outside the try, so the waiting thread is released even when
                // stop or release throws.
                latch.countDown();
            }
        };
        new Thread(stopRunnable).start();

        if (!HandlerScheduler.await(latch, 1000L)) {
            Trace.error("VideoHwEncoder", "encoder release timeout");
        }

        mediaCodec = null;
        mediaCodecThread = null;
        runningInstance = null;
        Trace.info("VideoHwEncoder", "releaseEncoder done");
    }

    /**
     * Throws a RuntimeException naming both threads when the caller is not the thread recorded by
     * init.
     */
    private void checkOnMediaCodecThread() {
        if (mediaCodecThread.getId() != Thread.currentThread().getId()) {
            throw new RuntimeException(
                    "VideoHwEncoder previously operated on " + mediaCodecThread +
                            " but is now called on " + Thread.currentThread());
        }
    }

    /**
     * Skips the thread check. The returned array is indexed by dequeueInputBuffer results, and the
     * caller fills a buffer before passing its index to encodeBuffer.
     */
    @KeepForNative
    ByteBuffer[] getInputBuffers() {
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        Trace.info("VideoHwEncoder", "Input buffers: " + inputBuffers.length);
        return inputBuffers;
    }

    @KeepForNative
    int dequeueInputBuffer() {
        checkOnMediaCodecThread();
        try {
            // A timeout of 0 makes this return immediately, with -1 (INFO_TRY_AGAIN_LATER) when no
            // buffer is free. The catch returns -2 to report an IllegalStateException.
            return mediaCodec.dequeueInputBuffer(0);
        } catch (IllegalStateException e) {
            return -2;
        }
    }

    @KeepForNative
    boolean encodeBuffer(boolean reqKeyFrame, int index, int size, long presentationTimestampUs) {
        checkOnMediaCodecThread();
        try {
            if (reqKeyFrame) {
                Trace.debug("VideoHwEncoder", "Sync frame request");
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mediaCodec.setParameters(params);
            }
            mediaCodec.queueInputBuffer(index, 0, size,
                    presentationTimestampUs, 0);
            return true;
        } catch (IllegalStateException e) {
            Trace.error("VideoHwEncoder", "encodeBuffer failed" + e);
            return false;
        }
    }

    @KeepForNative
    boolean setBitrates(int bps) {
        checkOnMediaCodecThread();
        Trace.info("VideoHwEncoder", "setRates: " + bps + " bps." );
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps);
            mediaCodec.setParameters(params);
        } catch (IllegalStateException e) {
            Trace.error("VideoHwEncoder", "setRates failed" + e);
            return false;
        }
        return true;
    }

    @KeepForNative
    void deliverPendingOutputs(long gopId, int delayMS) {
        pendingDeliverTimestamp = gopId;
        // deliveryHandler captured Looper.myLooper() when the object was built, so the runnable
        // runs on that thread's looper.
        deliveryHandler.postDelayed(deliverRunnable, delayMS);
    }

    @KeepForNative
    void clearDeliverRunnable() {
        Trace.info("VideoHwEncoder", "clear pending deliver");
        deliveryHandler.removeCallbacks(deliverRunnable);
        pendingDeliverTimestamp = 0;
    }

    static native void nativeRunDeliverPendingOutputsTask(long gopId);

    /**
     * A single shared instance, which lets removeCallbacks cancel any post made by
     * deliverPendingOutputs.
     */
    private Runnable deliverRunnable = new Runnable() {
        @Override
        public void run() {
            nativeRunDeliverPendingOutputsTask(pendingDeliverTimestamp);
        }
    };

    @KeepForNative
    static class EncodedOutputBufferInfo {
        @KeepForNative
        public final int index;
        @KeepForNative
        public final ByteBuffer buffer;
        @KeepForNative
        public final boolean isKeyFrame;
        @KeepForNative
        public final long presentationTimestampUs;

        public EncodedOutputBufferInfo(int index, ByteBuffer buffer,boolean isKeyFrame, long presentationTimestampUs) {
            this.index = index;
            this.buffer = buffer;
            this.isKeyFrame = isKeyFrame;
            this.presentationTimestampUs = presentationTimestampUs;
        }
    }

    @KeepForNative
    EncodedOutputBufferInfo dequeueOutputBuffer() {
        checkOnMediaCodecThread();
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index = mediaCodec.dequeueOutputBuffer(info, 0);

            if (index >= 0) {
                boolean isConfigFrame = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (isConfigFrame) {
                    configData = ByteBuffer.allocateDirect(info.size);
                    // Setting position and limit to offset..offset+size makes put copy exactly the
                    // size bytes of config data.
                    outputBuffers[index].position(info.offset);
                    outputBuffers[index].limit(info.offset + info.size);
                    configData.put(outputBuffers[index]);
                    mediaCodec.releaseOutputBuffer(index, false);

                    // dequeue next
                    index = mediaCodec.dequeueOutputBuffer(info, 0);
                }
            }

            if (index >= 0) {
                // duplicate keeps these position and limit changes off the codec's own buffer
                // object; slice below then starts at the frame's first byte.
                ByteBuffer buffer = outputBuffers[index].duplicate();
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
                if (isKeyFrame && videoCodecType == 4) {
                    // Key frames are prefixed with the stored codec config data.
                    ByteBuffer keyFrame = ByteBuffer.allocateDirect(configData.capacity() + info.size);
                    configData.rewind();
                    keyFrame.put(configData);
                    keyFrame.put(buffer);
                    keyFrame.position(0);
                    return new EncodedOutputBufferInfo(index, keyFrame, true, info.presentationTimeUs);
                } else {
                    return new EncodedOutputBufferInfo(index, buffer.slice(), isKeyFrame, info.presentationTimeUs);
                }
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The stored index array is stale after this status, so it is refreshed before
                // retrying.
                outputBuffers = mediaCodec.getOutputBuffers();
                return dequeueOutputBuffer();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A format change carries no data, so the method simply dequeues again.
                return dequeueOutputBuffer();
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return null;
            }
            Trace.error("VideoHwEncoder", "dequeueOutputBuffer: " + index);
            return null;
        } catch (Exception e) {
            Trace.error("VideoHwEncoder", "dequeueOutputBuffer failed" + e);
        }
        return new EncodedOutputBufferInfo(-1, null, false, -1);
    }

    @KeepForNative
    boolean releaseOutputBuffer(int index) {
        checkOnMediaCodecThread();
        try {
            mediaCodec.releaseOutputBuffer(index, false);
        } catch (IllegalStateException e) {
            Trace.error("VideoHwEncoder", "releaseOutputBuffer failed" + e);
            return false;
        }
        return true;
    }
}
