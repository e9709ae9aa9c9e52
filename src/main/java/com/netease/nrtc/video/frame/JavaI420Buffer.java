/*
 * Holds an I420 image as three plane ByteBuffers with per-plane strides: Y first, then U and V at
 * half size rounded up. References are counted through a RefCountDelegate built with the callback
 * that owns the plane memory. Buffers come from convert (slices one packed buffer in place), wrap
 * (caller planes and strides), allocate (one native block freed by NativeBufferReleaser) or
 * fromPackedI420 (copies a byte array). The static crop, mirror, rotate and NV21 helpers are
 * shared with WrappedNativeI420Buffer. No-op requests retain and return the input, and other
 * requests return a new buffer, so callers release whatever they get back. Format code 1 is this
 * layout and 13 is the NV21 target.
 */
package com.netease.nrtc.video.frame;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.base.jni.JniCommon;
import com.netease.nrtc.engine.impl.RefCountDelegate;
import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;

import java.nio.ByteBuffer;

@Keep
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    /**
     * Reference count behind retain and release, built with the releaseCallback that owns the
     * plane memory.
     */
    private final RefCountDelegate refCounter;

    private JavaI420Buffer(
            int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
            ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.refCounter = new RefCountDelegate(releaseCallback);
    }

    @Keep
    public static JavaI420Buffer convert(ByteBuffer byteBuffer, int width, int height, Runnable releaseCallback) {
        if (byteBuffer == null) {
            throw new IllegalArgumentException("ByteBuffer is null");
        }
        // The packed buffer must hold a full format-1 image as sized by VideoUtils, or
        // construction is refused.
        int bufferSize = VideoUtils.calcBufferSize(1, width, height);
        if (bufferSize > byteBuffer.capacity()) {
            throw new IllegalArgumentException("ByteBuffer capacity is " + byteBuffer
                    + "may cause buffer overflow");
        }
        // Chroma planes are half size rounded up: a 5x3 image has 15 Y bytes and 3x2 = 6 bytes
        // each for U and V, so U starts at 15, V at 21, and the image ends at 27.
        int chromaHeight = (height + 1) / 2;
        int chromaWidth = (width + 1) / 2;
        int offsetY = 0;
        int offsetU = offsetY + width * height;
        int offsetV = offsetU + chromaWidth * chromaHeight;
        // Each slice shares the caller's memory, and byteBuffer's position and limit are left at
        // the V plane bounds afterwards.
        byteBuffer.position(offsetY);
        byteBuffer.limit(offsetU);
        ByteBuffer dataY = byteBuffer.slice();
        byteBuffer.position(offsetU);
        byteBuffer.limit(offsetV);
        ByteBuffer dataU = byteBuffer.slice();
        byteBuffer.position(offsetV);
        byteBuffer.limit(offsetV + chromaWidth * chromaHeight);
        ByteBuffer dataV = byteBuffer.slice();
        return new JavaI420Buffer(width, height, dataY, width, dataU, chromaWidth, dataV, chromaWidth, releaseCallback);
    }

    private static void checkCapacity(ByteBuffer data, int width, int height, int stride) {
        // The last row does not necessarily need padding.
        final int minCapacity = stride * (height - 1) + width;
        if (data.capacity() < minCapacity) {
            throw new IllegalArgumentException(
                    "Buffer must be at least " + minCapacity + " bytes, but was " + data.capacity());
        }
    }

    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                                      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        if (dataY == null || dataU == null || dataV == null) {
            throw new IllegalArgumentException("Data buffers cannot be null.");
        }
        // Non-direct planes are rejected here, which also makes cropAndScaleBuffer's view path
        // throw for heap-backed sources.
        if (!dataY.isDirect() || !dataU.isDirect() || !dataV.isDirect()) {
            throw new IllegalArgumentException("Data buffers must be direct byte buffers.");
        }

        // Slice the buffers to prevent external modifications to the position / limit of the buffer.
        // Note that this doesn't protect the contents of the buffers from modifications.
        dataY = dataY.slice();
        dataU = dataU.slice();
        dataV = dataV.slice();

        // Capacities are checked on the slices, so they count from each buffer's position at the
        // time of the call.
        final int chromaHeight = (height + 1) / 2;
        final int chromaWidth = (width + 1) / 2;
        checkCapacity(dataY, width, height, strideY);
        checkCapacity(dataU, chromaWidth, chromaHeight, strideU);
        checkCapacity(dataV, chromaWidth, chromaHeight, strideV);

        return new JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        int offsetY = 0;
        int offsetU = offsetY + width * height;
        int offsetV = offsetU + strideUV * chromaHeight;
        // One native block holds all three planes with no row padding, so each stride equals its
        // plane width.
        int capacity = width * height + strideUV * chromaHeight * 2;
        ByteBuffer nativeBuffer = JniCommon.allocateNativeByteBuffer(capacity);
        nativeBuffer.position(offsetY);
        nativeBuffer.limit(offsetU);
        ByteBuffer dataY = nativeBuffer.slice();
        nativeBuffer.position(offsetU);
        nativeBuffer.limit(offsetV);
        ByteBuffer dataU = nativeBuffer.slice();
        nativeBuffer.position(offsetV);
        nativeBuffer.limit(offsetV + strideUV * chromaHeight);
        ByteBuffer dataV = nativeBuffer.slice();
        // The releaser frees the whole native block, which all three slices share.
        return new JavaI420Buffer(width, height, dataY, width, dataU, strideUV, dataV, strideUV,
                new NativeBufferReleaser(nativeBuffer));
    }

    /**
     * Copies a contiguous I420 image (Y plane, then U, then V) into a newly allocated buffer.
     * @param data contiguous I420 image
     * @param width width of the image
     * @param height height of the image
     */
    public static VideoFrame.Buffer fromPackedI420(byte[] data, int width, int height) {
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        int offsetY = 0;
        int offsetU = offsetY + width * height;
        int offsetV = offsetU + strideUV * chromaHeight;
        // data must hold width*height plus both chroma planes, or put throws.
        JavaI420Buffer i420Buffer = JavaI420Buffer.allocate(width, height);
        // put advances each stored plane's position to its end, and flip resets it to 0 with the
        // limit at the plane size; without that, the getters would slice from the end and return
        // empty planes.
        i420Buffer.dataY.put(data, offsetY, i420Buffer.dataY.remaining());
        i420Buffer.dataY.flip();
        i420Buffer.dataU.put(data, offsetU, i420Buffer.dataU.remaining());
        i420Buffer.dataU.flip();
        i420Buffer.dataV.put(data, offsetV, i420Buffer.dataV.remaining());
        i420Buffer.dataV.flip();
        return i420Buffer;
    }

    @Override
    public int getFormat() {
        return 1;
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
    public VideoFrame.I420Buffer toI420() {
        // Already I420, so the same object is returned with an extra reference the caller must
        // release.
        retain();
        return this;
    }

    @Override
    public VideoFrame.Buffer toFormat(int format) {
        if(getFormat() == format) {
            retain();
            return this;
        }

        // Only NV21 (13) is converted; any other format throws.
        if(format == 13) {
            return toNV21Buffer(this);
        }

        throw new IllegalArgumentException("toFormat unsupported format:" + format);
    }

    static VideoFrame.Buffer toNV21Buffer(VideoFrame.I420Buffer i420buffer) {
        // The NV21 copy lives in its own native buffer, whose deallocator frees it through
        // freeNativeBuffer.
        int rawSize = VideoUtils.calcBufferSize(13, i420buffer.getWidth(), i420buffer.getHeight());
        ByteBuffer nv21buffer = JniCommon.allocateNativeByteBuffer(rawSize);
        int ret = YuvHelper.I420ToNV21(
                i420buffer.getDataY(),   i420buffer.getStrideY(),
                i420buffer.getDataU(),   i420buffer.getStrideU(),
                i420buffer.getDataV(),   i420buffer.getStrideV(),
                nv21buffer,
                i420buffer.getWidth(), i420buffer.getHeight());

        // On conversion failure the native buffer is freed at once. Like a throwing wrap below,
        // this falls back to returning the I420 input with an extra reference.
        if(ret != 0) {
            JniCommon.freeNativeByteBuffer(nv21buffer);
        } else {
            try {
                Runnable deallocater = () -> freeNativeBuffer(nv21buffer);
                return JavaNV21Buffer.wrap(nv21buffer, i420buffer.getWidth(), i420buffer.getHeight(), deallocater);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        i420buffer.retain();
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
        return cropAndScaleBuffer(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    @Override
    public VideoFrame.Buffer mirror(boolean mirrorLeftRight, boolean mirrorUpDown) {
        return mirrorBuffer(this, mirrorLeftRight, mirrorUpDown);
    }

    @Override
    public VideoFrame.Buffer rotate(int rotation) {
        return rotateBuffer(this, rotation);
    }

    @Override
    public void toBytes(byte[] data) {
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        int offsetU = width * height;
        int offsetV = offsetU + strideUV * chromaHeight;
        int capacity = width * height + strideUV * chromaHeight * 2;
        // A null or too-small array is ignored silently; the needed size is the packed I420 size,
        // e.g. 27 bytes for 5x3.
        if(data == null || data.length < capacity) {
            return;
        }

        // Planes are copied row by row to drop stride padding, so the output is tightly packed Y,
        // U, V.
        copyPlane(getDataY(), strideY, data, 0, width, height);
        getDataY().rewind();

        copyPlane(getDataU(), strideU, data, offsetU, strideUV, chromaHeight);
        getDataU().rewind();

        copyPlane(getDataV(), strideV, data, offsetV, strideUV, chromaHeight);
        getDataV().rewind();
    }

    private static void copyPlane(ByteBuffer src, int stride, byte[] dst, int offset, int rowWidth, int rows) {
        for (int row = 0; row < rows; row++) {
            // Row r starts at r*stride in the source and at r*rowWidth in the output: with stride
            // 8 and width 5, row 2 reads from 16 into offset+10.
            src.position(row * stride);
            src.get(dst, offset + row * rowWidth, rowWidth);
        }
    }

    public static VideoFrame.Buffer cropAndScaleBuffer(
            VideoFrame.I420Buffer buffer,
            int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // A crop covering the whole frame with no scaling returns the input itself with one more
        // reference.
        if(cropX == 0 && cropY == 0 && buffer.getWidth() == cropWidth && buffer.getHeight() == cropHeight
                && cropWidth == scaleWidth && cropHeight == scaleHeight) {
            buffer.retain();
            return buffer;
        }

        // Cropping without scaling copies nothing: each plane is positioned at the crop origin and
        // wrapped as a view with the source strides.
        if(cropWidth == scaleWidth && cropHeight == scaleHeight) {
            ByteBuffer dataY = buffer.getDataY();
            ByteBuffer dataU = buffer.getDataU();
            ByteBuffer dataV = buffer.getDataV();
            dataY.position(cropX + cropY * buffer.getStrideY());
            // Chroma offsets use half coordinates rounded down, so cropX 5 and cropY 3 start U and
            // V at column 2, row 1.
            dataU.position(cropX/2 + (cropY/2) * buffer.getStrideU());
            dataV.position(cropX/2 + (cropY/2) * buffer.getStrideV());

            // The view keeps the source alive: one reference is taken here and the view's release
            // callback gives it back.
            buffer.retain();
            return JavaI420Buffer.wrap(
                    scaleWidth, scaleHeight,
                    dataY.slice(), buffer.getStrideY(),
                    dataU.slice(), buffer.getStrideU(),
                    dataV.slice(), buffer.getStrideV(),
                    buffer::release);
        }

        // Any scaling goes through a fresh native buffer filled by YuvHelper.I420CropAndScale.
        JavaI420Buffer newBuffer = JavaI420Buffer.allocate(scaleWidth, scaleHeight);
        YuvHelper.I420CropAndScale(
                buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(), buffer.getStrideU(), buffer.getDataV(), buffer.getStrideV(),
                cropX, cropY, cropWidth, cropHeight,
                newBuffer.getDataY(), newBuffer.getStrideY(), newBuffer.getDataU(), newBuffer.getStrideU(), newBuffer.getDataV(), newBuffer.getStrideV(),
                scaleWidth, scaleHeight);
        return newBuffer;
    }

    public static VideoFrame.Buffer mirrorBuffer(VideoFrame.I420Buffer buffer, boolean mirrorLeftRight, boolean mirrorUpDown) {
        if(!mirrorUpDown && ! mirrorLeftRight) {
            buffer.retain();
            return buffer;
        }

        // Flipping both axes is done as a rotation; rotateBuffer turns -180 into 180.
        if(mirrorUpDown && mirrorLeftRight) {
            return buffer.rotate(-180);
        }


        int newWidth = buffer.getWidth();
        int newHeight = buffer.getHeight();
        VideoFrame.I420Buffer newBuffer = JavaI420Buffer.allocate(newWidth, newHeight);

        int rotationWidth = 0;
        int rotationHeight = 0;
        // The single mirror axis reaches YuvHelper.I420Mirror as the sign of the height: negative
        // for left-right, positive for up-down.
        if(mirrorLeftRight) {
            rotationWidth = newWidth;
            rotationHeight = -newHeight;

        } else if(mirrorUpDown) {
            rotationWidth = newWidth;
            rotationHeight = newHeight;
        }

        YuvHelper.I420Mirror(
                buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(), buffer.getStrideU(), buffer.getDataV(), buffer.getStrideV(),
                newBuffer.getDataY(), newBuffer.getStrideY(), newBuffer.getDataU(), newBuffer.getStrideU(), newBuffer.getDataV(), newBuffer.getStrideV(),
                rotationWidth, rotationHeight);

        return newBuffer;
    }

    public static VideoFrame.Buffer rotateBuffer(VideoFrame.I420Buffer buffer, int rotation) {
        if (rotation == 0) {
            buffer.retain();
            return buffer;
        }

        int newWidth = buffer.getWidth();
        int newHeight = buffer.getHeight();
        // Negative angles are made positive: -90 becomes 270, while -360 becomes 360 and keeps the
        // original size.
        if (rotation < 0) {
            rotation = rotation % 360 + 360;
        }
        // Quarter turns swap dimensions, e.g. 640x480 rotated 90 gives a 480x640 buffer.
        if (90 == rotation % 360 || 270 == rotation % 360) {
            newWidth = buffer.getHeight();
            newHeight = buffer.getWidth();
        }

        VideoFrame.I420Buffer newBuffer = JavaI420Buffer.allocate(newWidth, newHeight);

        // The source's own size and the normalized angle are passed, and the destination strides
        // come from allocate.
        YuvHelper.I420Rotate(
                buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(), buffer.getStrideU(), buffer.getDataV(), buffer.getStrideV(),
                newBuffer.getDataY(), newBuffer.getStrideY(), newBuffer.getDataU(), newBuffer.getStrideU(), newBuffer.getDataV(), newBuffer.getStrideV(),
                buffer.getWidth(), buffer.getHeight(), rotation);

        return newBuffer;
    }

    /**
     * Deallocator for the NV21 copies made by toNV21Buffer.
     */
    static final void freeNativeBuffer(ByteBuffer byteBuffer) {
        JniCommon.freeNativeByteBuffer(byteBuffer);
    }

    /**
     * Called by NativeBufferReleaser for blocks from allocate.
     */
    static final void freeByteBuffer(ByteBuffer byteBuffer) {
        JniCommon.freeNativeByteBuffer(byteBuffer);
    }
}
