/*
 * Turns a VideoFrame into one GlDrawer call: it builds a matrix that rotates the frame upright
 * about its centre and composes the caller's matrix, then either draws a texture buffer through
 * that buffer's own transform or converts the buffer to I420 and uploads its planes first. The
 * three plane textures are created on the first upload and reused until release. Every method
 * issues GL calls, so it must run on the thread whose EGL context is current, as EglRenderer's
 * render thread does.
 */
package com.netease.nrtc.video.render;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.GlDrawer;

import java.nio.ByteBuffer;

/**
 * Draws a VideoFrame of any buffer kind with a GlDrawer, upright by the frame's rotation: a
 * texture buffer directly, any other buffer as I420 uploaded into three luminance textures that
 * are kept for the next frame. Runs on the thread whose EGL context is current.
 */
public class FrameRenderer {
    /**
     * Y, U and V texture names; 0 in the first slot means not yet generated.
     */
    private final int[] yuvTextures = new int[3];

    /** Draws into a viewport of the frame's rotated size. */
    public void render(VideoFrame frame, GlDrawer drawer, Matrix additionalRenderMatrix) {
        render(frame, drawer, additionalRenderMatrix, 0, 0, frame.getRotatedWidth(), frame.getRotatedHeight());
    }

    public void render(VideoFrame frame, GlDrawer drawer, Matrix additionalRenderMatrix,
                       int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        Matrix renderMatrix = new Matrix();
        // Rotates about (0.5, 0.5), the texture centre, so a 90 degree frame turns in place
        // instead of swinging out of the unit square.
        renderMatrix.preTranslate(0.5f, 0.5f);
        renderMatrix.preRotate(frame.getRotation());
        renderMatrix.preTranslate(-0.5f, -0.5f);
        if (additionalRenderMatrix != null) {
            renderMatrix.preConcat(additionalRenderMatrix);
        }
        VideoFrame.Buffer buffer = frame.getBuffer();
        if (buffer instanceof VideoFrame.TextureBuffer) {
            VideoFrame.TextureBuffer texture = (VideoFrame.TextureBuffer) buffer;
            // A copy, so the concatenation below leaves the buffer's own transform matrix
            // unchanged.
            Matrix matrix = new Matrix(texture.getTransformMatrix());
            matrix.preConcat(renderMatrix);
            float[] glMatrix = RenderCommon.toGlMatrix(matrix);
            if (texture.getType() == VideoFrame.TextureBuffer.Type.OES) {
                drawer.drawOes(texture.getTextureId(), glMatrix, frame.getRotatedWidth(), frame.getRotatedHeight(),
                        viewportX, viewportY, viewportWidth, viewportHeight);
            } else {
                drawer.drawRgb(texture.getTextureId(), glMatrix, frame.getRotatedWidth(), frame.getRotatedHeight(),
                        viewportX, viewportY, viewportWidth, viewportHeight);
            }
            return;
        }
        // The I420 buffer is released right after upload, since glTexImage2D has already copied
        // the pixels into GL.
        VideoFrame.I420Buffer i420 = buffer.toI420();
        uploadYuv(i420);
        i420.release();
        // I420 rows run top-down, GL textures bottom-up: flip vertically.
        Matrix flip = new Matrix();
        flip.preTranslate(0.5f, 0.5f);
        flip.preScale(1f, -1f);
        flip.preTranslate(-0.5f, -0.5f);
        renderMatrix.preConcat(flip);
        drawer.drawYuv(yuvTextures, RenderCommon.toGlMatrix(renderMatrix), frame.getRotatedWidth(),
                frame.getRotatedHeight(), viewportX, viewportY, viewportWidth, viewportHeight);
    }

    private void uploadYuv(VideoFrame.I420Buffer buffer) {
        // Only the first slot is checked because the three names are generated together.
        if (yuvTextures[0] == 0) {
            GLES20.glGenTextures(3, yuvTextures, 0);
        }
        // Chroma planes are half size, rounded up: a 641x361 frame has 321x181 U and V planes.
        int[] widths = {buffer.getWidth(), (buffer.getWidth() + 1) / 2, (buffer.getWidth() + 1) / 2};
        int[] heights = {buffer.getHeight(), (buffer.getHeight() + 1) / 2, (buffer.getHeight() + 1) / 2};
        int[] strides = {buffer.getStrideY(), buffer.getStrideU(), buffer.getStrideV()};
        ByteBuffer[] planes = {buffer.getDataY(), buffer.getDataU(), buffer.getDataV()};
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; ++i) {
            ByteBuffer plane = planes[i];
            // Example: stride 704 with width 640 copies 640 bytes from each 704-byte row. Reads
            // use absolute indexes, so the plane's position does not matter.
            if (strides[i] != widths[i]) {
                // GLES2 has no row length for uploads: copy the rows tightly first.
                ByteBuffer packed = ByteBuffer.allocateDirect(widths[i] * heights[i]);
                for (int row = 0; row < heights[i]; row++) {
                    for (int col = 0; col < widths[i]; col++) {
                        packed.put(plane.get(row * strides[i] + col));
                    }
                }
                packed.rewind();
                plane = packed;
            }
            // Plane i goes to texture unit i: Y on unit 0, U on 1, V on 2.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, widths[i], heights[i], 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        }
    }

    /**
     * Needs the same current context; zeroing the names makes the next upload generate new ones.
     */
    public void release() {
        if (yuvTextures[0] != 0) {
            GLES20.glDeleteTextures(3, yuvTextures, 0);
            yuvTextures[0] = yuvTextures[1] = yuvTextures[2] = 0;
        }
    }
}
