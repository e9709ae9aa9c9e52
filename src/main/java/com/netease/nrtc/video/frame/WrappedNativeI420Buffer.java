/*
 * Exposes I420 planes whose memory belongs to a native object identified by the handle
 * nativeBuffer. Reference counting is forwarded to JniCommon.AddRef and ReleaseRef on that handle.
 * The constructor takes one reference, so each instance starts owning a count its holder must
 * release. Crop, mirror, rotate and NV21 conversion reuse JavaI420Buffer's static helpers, so
 * results follow the same retain-or-allocate rules. Packing into a byte array matches
 * JavaI420Buffer.toBytes.
 */
package com.netease.nrtc.video.frame;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.base.jni.JniCommon;
import com.netease.nrtc.sdk.video.VideoFrame;

import java.nio.ByteBuffer;

@Keep
class WrappedNativeI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final int strideY;
    private final ByteBuffer dataU;
    private final int strideU;
    private final ByteBuffer dataV;
    private final int strideV;
    /**
     * Native handle whose reference count backs retain and release.
     */
    private final long nativeBuffer;

    @Keep
    WrappedNativeI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                                   int strideU, ByteBuffer dataV, int strideV, long nativeBuffer) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.strideY = strideY;
        this.dataU = dataU;
        this.strideU = strideU;
        this.dataV = dataV;
        this.strideV = strideV;
        this.nativeBuffer = nativeBuffer;
        // The new wrapper holds its own reference on the native object, given back by one matching
        // release call.
        retain();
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
    public ByteBuffer getDataY() {
        // Return a slice to prevent relative reads from changing the position.
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        // Return a slice to prevent relative reads from changing the position.
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        // Return a slice to prevent relative reads from changing the position.
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    @Keep
    public VideoFrame.I420Buffer toI420() {
        // Already I420, so this object is returned with an extra native reference the caller must
        // release.
        retain();
        return this;
    }

    @Override
    public VideoFrame.Buffer toFormat(int format) {
        // The same format returns this with one more reference; only NV21 (13) is converted, and
        // other formats throw.
        if(getFormat() == format) {
            retain();
            return this;
        }

        if(format == 13) {
            return JavaI420Buffer.toNV21Buffer(this);
        }

        throw new IllegalArgumentException("toFormat unsupported format:" + format);
    }

    @Override
    public int getFormat() {
        return 1;
    }

    @Override
    public void retain() {
        JniCommon.AddRef(nativeBuffer);
    }

    @Override
    public void release() {
        JniCommon.ReleaseRef(nativeBuffer);
    }

    @Override
    public VideoFrame.Buffer cropAndScale(
            int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // Cropping without scaling wraps slices of these planes, which must be direct buffers for
        // JavaI420Buffer.wrap to accept them.
        return JavaI420Buffer.cropAndScaleBuffer(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    @Override
    public VideoFrame.Buffer mirror(boolean mirrorLeftRight, boolean mirrorUpDown) {
        return JavaI420Buffer.mirrorBuffer(this, mirrorLeftRight, mirrorUpDown);
    }

    @Override
    public VideoFrame.Buffer rotate(int rotation) {
        return JavaI420Buffer.rotateBuffer(this, rotation);
    }

    @Override
    public void toBytes(byte[] data) {
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        int offsetU = width * height;
        int offsetV = offsetU + strideUV * chromaHeight;
        int capacity = width * height + strideUV * chromaHeight * 2;
        // Null or too-small arrays are ignored; otherwise the planes are packed tightly as Y, U,
        // V, dropping stride padding.
        if(data == null || data.length < capacity) {
            return;
        }

        copyPlane(getDataY(), strideY, data, 0, width, height);
        getDataY().rewind();

        copyPlane(getDataU(), strideU, data, offsetU, strideUV, chromaHeight);
        getDataU().rewind();

        copyPlane(getDataV(), strideV, data, offsetV, strideUV, chromaHeight);
        getDataV().rewind();
    }

    private static void copyPlane(ByteBuffer src, int srcStride, byte[] dst, int dstOffset,
                                  int rowWidth, int rows) {
        for (int row = 0; row < rows; row++) {
            // Row r is read from r*srcStride and written at dstOffset + r*rowWidth, e.g. stride 8,
            // width 5, row 2: 16 into dstOffset+10.
            src.position(row * srcStride);
            src.get(dst, dstOffset + row * rowWidth, rowWidth);
        }
    }
}
