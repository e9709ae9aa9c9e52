package com.netease.nrtc.sdk.video;

import android.graphics.Matrix;

import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.frame.JavaNV21Buffer;
import com.netease.nrtc.video.frame.NV21TextureBuffer;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.nio.ByteBuffer;

/**
 * A video frame: a pixel buffer together with its rotation and timestamp. Clients are expected
 * to use 'instanceof' to find the right subclass of the buffer; all buffers can be converted to
 * I420 via toI420().
 */
@Keep
public class VideoFrame {

    /**
     * 纹理Buffer 的纹理类型
     *
     * @RGB 3553  GL_TEXTURE_2D
     * @OES 36197 GL_TEXTURE_EXTERNAL_OES
     */
    @Keep
    public interface TextureBuffer extends Buffer {
        @Keep
        enum Type {
            /**
             * Each constant carries the GL texture target listed above, returned by getGlTarget.
             */
            OES(36197), RGB(3553);

            private final int glTarget;

            private Type(int glTarget) {
                this.glTarget = glTarget;
            }

            public int getGlTarget() {
                return glTarget;
            }
        }

        @Keep
        Type getType();

        @Keep
        int getTextureId();

        /**
         * Retrieve the transform matrix associated with the frame.
         */
        @Keep
        Matrix getTransformMatrix();
    }

    /**
     * yuv 420 像素内存的存储结构
     */
    @Keep
    public interface I420Buffer extends Buffer {
        @Keep
        @CalledByNative("I420Buffer")
        ByteBuffer getDataY();

        @Keep
        @CalledByNative("I420Buffer")
        ByteBuffer getDataU();

        @Keep
        @CalledByNative("I420Buffer")
        ByteBuffer getDataV();

        @Keep
        @CalledByNative("I420Buffer")
        int getStrideY();

        @Keep
        @CalledByNative("I420Buffer")
        int getStrideU();

        @Keep
        @CalledByNative("I420Buffer")
        int getStrideV();

    }

    /**
     * 视频帧的像素数据
     */
    @Keep
    public interface Buffer {
        /**
         * Returns the width of the image, in pixels. For the width of the frame that should be shown,
         * take a look at getRotatedWidth().
         */
        @Keep
        @CalledByNative("Buffer")
        int getWidth();

        /**
         * Returns the height of the image, in pixels. For the height of the frame that should be
         * shown, take a look at getRotatedHeight().
         */
        @Keep
        @CalledByNative("Buffer")
        int getHeight();

        @Keep
        @CalledByNative("Buffer")
        int getFormat();

        @Keep
        @CalledByNative("Buffer")
        I420Buffer toI420();

        /**
         * 格式转换
         *
         * @param format 目标格式
         * @return 转换后的视频帧Buffer
         */
        @Keep
        Buffer toFormat(int format);

        /**
         * Increments the reference count of this buffer.
         */
        @Keep
        @CalledByNative("Buffer")
        void retain();

        @Keep
        @CalledByNative("Buffer")
        void release();

        @Keep
        @CalledByNative("Buffer")
        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
                            int scaleHeight);

        // 处理镜像
        @Keep
        @CalledByNative("Buffer")
        Buffer mirror(boolean isMirror, boolean isVertical);

        // 处理旋转
        @Keep
        @CalledByNative("Buffer")
        Buffer rotate(int rotation);

        // 转换为 byte[]
        void toBytes(byte[] bytes);

    }

    /**
     * Fields are final, so a frame's buffer, rotation and timestamp are fixed at construction.
     */
    private final Buffer buffer;
    private final int rotation;
    private final long timestampMs;

    @Keep
    @CalledByNative
    public VideoFrame(Buffer buffer, int rotation, long timestampMs) {
        // A null buffer is rejected here, so the getters and retain/release can call into it
        // without checks.
        if (buffer == null) {
            throw new IllegalArgumentException("buffer not allowed to be null");
        }
        // Accepts any multiple of 90, including negatives and values past 360 such as -90 or 450;
        // nothing normalises it.
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90");
        }
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampMs = timestampMs;
    }

    @Keep
    @CalledByNative
    public Buffer getBuffer() {
        return buffer;
    }

    /**
     * Rotation of the frame in degrees.
     */
    @Keep
    @CalledByNative
    public int getRotation() {
        return rotation;
    }

    /**
     * Timestamp of the frame in milliseconds.
     */
    @Keep
    @CalledByNative
    public long getTimestampMs() {
        return timestampMs;
    }

    @Keep
    @CalledByNative
    public int getRotatedWidth() {
        // Odd quarter turns swap the sides: a 640x480 buffer with rotation 90 or 270 reports width
        // 480. -90 also swaps, because -90 % 180 is -90.
        if (rotation % 180 == 0) {
            return buffer.getWidth();
        } else {
            return buffer.getHeight();
        }
    }

    @Keep
    @CalledByNative
    public int getRotatedHeight() {
        // Mirrors getRotatedWidth: with rotation 90, the 640x480 buffer reports height 640.
        if (rotation % 180 == 0) {
            return buffer.getHeight();
        } else {
            return buffer.getWidth();
        }
    }

    /**
     * Reference counting of the underlying buffer.
     */
    @Keep
    @CalledByNative
    public void retain() {
        // The frame keeps no count of its own; retain and release act directly on the buffer, so
        // each retain needs one matching release.
        buffer.retain();
    }

    @Keep
    @CalledByNative
    public void release() {
        buffer.release();
    }

    /**
     * buffer 的一个静态工具
     * 纹理Buffer 创建
     */
    @Keep
    public static TextureBuffer asTexture(Matrix mirrorRotateMatrix, int width, int height, TextureBuffer.Type type,
                                          int textureId, TextureBuffer src, Runnable finished) {
        // src is cast to NV21TextureBuffer, so a non-null TextureBuffer of another class throws ClassCastException.
        return NV21TextureBuffer.create(mirrorRotateMatrix, width, height, type, textureId, (NV21TextureBuffer) src, finished);
    }

    /**
     * buffer 的一个静态工具
     * 可用内存Buffer 创建
     */
    @Keep
    public static Buffer asBuffer(byte[] image, int format, int width, int height) throws IllegalAccessException {
        // Only format 1 (I420) and format 13 (NV21) are supported. Anything else throws
        // IllegalAccessException, which callers must declare or catch.
        switch (format) {
            case 1:
                // I420
                return JavaI420Buffer.fromPackedI420(image, width, height);
            case 13:
                // NV21
                return JavaNV21Buffer.wrap(image, width, height);
            default:
                throw new IllegalAccessException("unsupported format:" + format);
        }
    }
}
