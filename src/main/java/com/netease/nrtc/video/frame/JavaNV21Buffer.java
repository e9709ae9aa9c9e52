/*
 * Holds an NV21 image in one ByteBuffer, with a reference count whose callback runs on the final
 * release, and turns it into I420 for most work. toI420 and toFormat(1) allocate a new
 * JavaI420Buffer through cropScaleToI420, and the caller owns that result. cropAndScale and mirror
 * build a temporary I420 copy, hand the work to it, then release the copy. rotate converts and
 * rotates in one native call. toFormat(13), mirror with no flags and rotate(0) return this with an
 * extra reference, so the caller must release every result.
 */
package com.netease.nrtc.video.frame;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.base.jni.JniCommon;
import com.netease.nrtc.engine.impl.RefCountDelegate;
import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;

import java.nio.ByteBuffer;

/**
 * NV21 image in one ByteBuffer, format code 13. Crop, scale and mirror convert to I420 first.
 */
@Keep
public class JavaNV21Buffer implements VideoFrame.Buffer {
    /**
     * The whole packed image; its position is shared state that toBytes moves, and its capacity is
     * the size passed to ConverToI420 in rotate.
     */
    private final ByteBuffer data;
    private final int width;
    private final int height;
    private final RefCountDelegate refCounter;

    /**
     * The Runnable named refCounter is the release callback given to RefCountDelegate, not a
     * counter.
     */
    private JavaNV21Buffer(ByteBuffer data, int width, int height, Runnable refCounter) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.refCounter = new RefCountDelegate(refCounter);
    }

    @Keep
    public static JavaNV21Buffer wrap(ByteBuffer data, int width, int height, Runnable releaseCallback) {
        // Neither copies nor checks the size, so the caller must keep data valid and large enough
        // until the callback runs.
        return new JavaNV21Buffer(data, width, height, releaseCallback);
    }

    @Keep
    public static JavaNV21Buffer wrap(byte[] data, int width, int height) {
        // data must hold at least the NV21 byte count or put throws; only that many bytes are
        // copied, and the callback frees the native copy on the final release.
        int bufferSize = VideoUtils.calcBufferSize(13, width, height);
        ByteBuffer nativeBuffer = JniCommon.allocateNativeByteBuffer(bufferSize);
        nativeBuffer.rewind();
        nativeBuffer.put(data, 0, bufferSize);
        return new JavaNV21Buffer(nativeBuffer, width, height, () -> freeNativeBuffer(nativeBuffer));
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFormat() {
        return 13;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        // toFormat(1) returns the JavaI420Buffer made by cropScaleToI420, so the cast holds.
        return (VideoFrame.I420Buffer) toFormat(1);
    }

    @Override
    public VideoFrame.Buffer toFormat(int format) {
        if(getFormat() == format) {
            retain();
            return this;
        }

        if(format == 1) {
            // The crop covers the whole frame and the scale size equals it, so the result keeps
            // this frame's width and height.
            return cropScaleToI420(0, 0, width, height, width, height);
        }

        throw new IllegalArgumentException("toFormat unsupported format:" + getFormat() + " -> " + format);
    }

    private VideoFrame.Buffer cropScaleToI420(
            int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // The output is allocated at the scale size; the native call reads the crop region from
        // data and writes into the new planes, and the caller must release what is returned.
        JavaI420Buffer i420buffer = JavaI420Buffer.allocate(scaleWidth, scaleHeight);
        YuvHelper.NV21ToI420WithCropAndScale(
                cropX, cropY, cropWidth,
                cropHeight,
                scaleWidth, scaleHeight,
                data, width, height,
                i420buffer.getDataY(), i420buffer.getStrideY(),
                i420buffer.getDataU(), i420buffer.getStrideU(),
                i420buffer.getDataV(), i420buffer.getStrideV());
        return i420buffer;
    }

    @Override
    public void retain() {
        refCounter.retain();
    }

    @Override
    public void release() {
        refCounter.release();
    }

    @Override
    public VideoFrame.Buffer cropAndScale(
            int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // toI420 makes a new copy on every call, so even an identity request returns that copy
        // retained rather than this buffer.
        VideoFrame.Buffer i420buffer = toI420();
        VideoFrame.Buffer result = i420buffer.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
        // The temporary I420 copy is released here. A crop-only result that views it holds its own
        // reference.
        i420buffer.release();
        return result;
    }

    @Override
    public VideoFrame.Buffer mirror(boolean mirrorLeftRight, boolean mirrorUpDown) {
        if(!mirrorLeftRight && !mirrorUpDown) {
            retain();
            return this;
        }

        VideoFrame.Buffer i420buffer = toI420();
        VideoFrame.Buffer result = i420buffer.mirror(mirrorLeftRight, mirrorUpDown);
        i420buffer.release();
        return result;
    }

    @Override
    public VideoFrame.Buffer rotate(int rotation) {
        if(rotation == 0) {
            retain();
            return this;
        }

        int newWidth = getWidth();
        int newHeight = getHeight();
        // Same normalization as rotateBuffer. ConverToI420 converts and rotates the whole frame in
        // one call, with no crop or scale.
        if (rotation < 0) {
            rotation = rotation % 360 + 360;
        }
        // For 640x480 at -90: -90 % 360 + 360 = 270, so the new buffer is 480x640.
        if (90 == rotation % 360 || 270 == rotation % 360) {
            newWidth = getHeight();
            newHeight = getWidth();
        }

        VideoFrame.I420Buffer newBuffer = JavaI420Buffer.allocate(newWidth, newHeight);
        // The crop rectangle and scale size both cover the full frame, and 13 tells the call that
        // the source is NV21.
        YuvHelper.ConverToI420(
                data, data.capacity(),
                newBuffer.getDataY(), newBuffer.getStrideY(),
                newBuffer.getDataU(), newBuffer.getStrideU(),
                newBuffer.getDataV(), newBuffer.getStrideV(),
                0, 0, width, height, width, height,
                rotation, 13);

        return newBuffer;
    }

    @Override
    public void toBytes(byte[] data) {
        int rawSize = VideoUtils.calcBufferSize(13, getWidth(), getHeight());

        // Does nothing when data is null or too small.
        if(data == null || data.length < rawSize) {
            return;
        }

        // Rewind first, because the relative get advances the shared position; a second call would
        // otherwise start at the end.
        this.data.rewind();
        this.data.get(data, 0, rawSize);
    }

    static final void freeNativeBuffer(ByteBuffer byteBuffer) {
        JniCommon.freeNativeByteBuffer(byteBuffer);
    }
}
