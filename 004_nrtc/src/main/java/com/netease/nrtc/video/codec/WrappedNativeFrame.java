/*
 * Carries one video frame either as three planes with strides or as a texture with its own
 * transform matrix; hasBuffers records which constructor built it. Both constructors reject a
 * rotation that is not a multiple of 90.
 */
package com.netease.nrtc.video.codec;

import com.netease.nrtc.base.annotation.KeepAnnotation;
import com.netease.nrtc.video.render.RenderCommon;

import java.nio.ByteBuffer;

@KeepAnnotation
class WrappedNativeFrame {
    public final boolean hasBuffers;
    final int width;
    final int height;
    final ByteBuffer yBuffer;
    final int yStride;
    final ByteBuffer uBuffer;
    final int uStride;
    final ByteBuffer vBuffer;
    final int vStride;
    public final float[] transformMatrix;
    int rotation;
    long timestampNs;
    public int textureId;

    /**
     * Planar form: the transform matrix is the renderer's default and textureId stays 0.
     */
    @KeepAnnotation
    WrappedNativeFrame(int width, int height, int rotation, long timestampNs, ByteBuffer yBuffer, int yStride, ByteBuffer uBuffer, int uStride, ByteBuffer vBuffer, int vStride) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
        this.yBuffer = yBuffer;
        this.yStride = yStride;
        this.uBuffer = uBuffer;
        this.uStride = uStride;
        this.vBuffer = vBuffer;
        this.vStride = vStride;
        this.hasBuffers = true;
        // The check runs after the fields are set, but the throw still stops construction;
        // negative multiples such as -90 pass because -90 % 90 is 0, while 45 fails.
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotation);
        }
        this.transformMatrix = RenderCommon.defaultMatrix();
    }

    /**
     * Texture form: every plane buffer is null with stride 0, and the caller's matrix is kept as
     * passed.
     */
    @KeepAnnotation
    WrappedNativeFrame(int width, int height, int rotation, long timestampNs, int textureId, float[] transformMatrix) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
        this.yBuffer = null;
        this.yStride = 0;
        this.uBuffer = null;
        this.uStride = 0;
        this.vBuffer = null;
        this.vStride = 0;
        this.hasBuffers = false;
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotation);
        }
        this.transformMatrix = transformMatrix;
        this.textureId = textureId;
    }
}
