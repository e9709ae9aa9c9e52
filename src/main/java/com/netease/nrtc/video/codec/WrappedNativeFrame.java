/*
 * hasBuffers records which constructor built the frame. When true, the plane and stride fields are
 * set and the matrix is identity; when false, the planes are null, the strides are 0, and
 * textureId plus the caller's matrix carry the image.
 */
package com.netease.nrtc.video.codec;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.video.render.RenderCommon;

import java.nio.ByteBuffer;

/**
 * Frame handed over from native code, holding either YUV planes or a texture.
 */
@Keep
class WrappedNativeFrame {
    public final boolean hasBuffers;
    public final float[] transformMatrix;

    private final int width;
    private final int height;
    private int rotation;
    private long timestampNs;

    private final ByteBuffer yPlane;
    private final int yStride;
    private final ByteBuffer uPlane;
    private final int uStride;
    private final ByteBuffer vPlane;
    private final int vStride;
    public int textureId;

    @Keep
    WrappedNativeFrame(
            int width, int height, int rotation, long timestampNs,
            ByteBuffer yPlane, int yStride, ByteBuffer uPlane, int uStride,
            ByteBuffer vPlane, int vStride) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
        this.yPlane = yPlane;
        this.yStride = yStride;
        this.uPlane = uPlane;
        this.uStride = uStride;
        this.vPlane = vPlane;
        this.vStride = vStride;
        hasBuffers = true;

        // Checked only after every field is assigned. Java's remainder keeps the sign, so -90 and
        // 270 pass while 45 throws.
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotation);
        }
        // Buffer frames take the identity matrix from RenderCommon, and textureId keeps its
        // default of 0 in this constructor.
        transformMatrix = RenderCommon.identityMatrix();
    }

    @Keep
    WrappedNativeFrame(
            int width, int height, int rotation, long timestampNs, int textureId, float[] transformMatrix) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
        this.yPlane = null;
        this.yStride = 0;
        this.uPlane = null;
        this.uStride = 0;
        this.vPlane = null;
        this.vStride = 0;
        hasBuffers = false;
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotation);
        }
        // Stores the caller's array reference as passed.
        this.transformMatrix = transformMatrix;
        this.textureId = textureId;
    }
}
