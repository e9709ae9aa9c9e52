package com.netease.nrtc.video.frame;

import android.graphics.Matrix;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A frame held in a GL texture (format 16), with the transform that maps it upright. Crop, scale,
 * mirror and rotation only change the matrix and size; toI420 reads the pixels back on the
 * SurfaceTextureHelper's thread. The release callback runs when the last reference is released.
 */
public class NV21TextureBuffer implements VideoFrame.TextureBuffer {
    static final int FORMAT_TEXTURE = 16;

    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final SurfaceTextureHelper helper;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public NV21TextureBuffer(int width, int height, Type type, int id, Matrix transformMatrix,
                             SurfaceTextureHelper helper, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.helper = helper;
        this.releaseCallback = releaseCallback;
    }

    /**
     * A buffer over the same texture with another matrix; it holds a reference on src until it is
     * released.
     */
    public static NV21TextureBuffer create(Matrix transformMatrix, int width, int height, Type type, int id,
                                           NV21TextureBuffer src, Runnable releaseCallback) {
        src.retain();
        return new NV21TextureBuffer(width, height, type, id, transformMatrix, src.helper, () -> {
            src.release();
            if (releaseCallback != null) {
                releaseCallback.run();
            }
        });
    }

    /**
     * Mirrors (left-right, up-down) and then rotates by a multiple of 90 degrees about the centre.
     * A quarter turn swaps width and height.
     */
    public static NV21TextureBuffer transform(NV21TextureBuffer src, boolean mirrorHorizontal,
                                              boolean mirrorVertical, int rotation) {
        Matrix matrix = new Matrix(src.transformMatrix);
        matrix.preTranslate(0.5f, 0.5f);
        matrix.preScale(mirrorHorizontal ? -1f : 1f, mirrorVertical ? -1f : 1f);
        matrix.preRotate(rotation);
        matrix.preTranslate(-0.5f, -0.5f);
        boolean swap = rotation % 180 != 0;
        return create(matrix, swap ? src.height : src.width, swap ? src.width : src.height,
                src.type, src.id, src, null);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public int getTextureId() {
        return id;
    }

    @Override
    public Matrix getTransformMatrix() {
        return transformMatrix;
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
        return FORMAT_TEXTURE;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return helper.textureToI420(this);
    }

    @Override
    public VideoFrame.Buffer toFormat(int format) {
        if (format == FORMAT_TEXTURE) {
            retain();
            return this;
        }
        VideoFrame.I420Buffer i420 = toI420();
        if (format == 1) {
            return i420;
        }
        VideoFrame.Buffer converted = i420.toFormat(format);
        i420.release();
        return converted;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        Matrix matrix = new Matrix(transformMatrix);
        // Texture coordinates run bottom-up, frame rows top-down.
        matrix.preTranslate(cropX / (float) width, (height - cropY - cropHeight) / (float) height);
        matrix.preScale(cropWidth / (float) width, cropHeight / (float) height);
        return create(matrix, scaleWidth, scaleHeight, type, id, this, null);
    }

    @Override
    public VideoFrame.Buffer mirror(boolean isMirror, boolean isVertical) {
        return transform(this, isMirror, isVertical, 0);
    }

    @Override
    public VideoFrame.Buffer rotate(int rotation) {
        return transform(this, false, false, rotation);
    }

    @Override
    public void toBytes(byte[] bytes) {
        VideoFrame.I420Buffer i420 = toI420();
        i420.toBytes(bytes);
        i420.release();
    }
}
