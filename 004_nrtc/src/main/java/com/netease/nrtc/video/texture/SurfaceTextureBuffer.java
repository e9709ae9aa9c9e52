/*
 * Wraps a GL texture as a reference-counted video frame buffer with a transform matrix. It starts
 * with one reference; retain and release change the count under a lock, and the release callback
 * runs once the count reaches zero. Cropped copies share the texture and hold a reference on their
 * parent until they are released themselves.
 */
package com.netease.nrtc.video.texture;

import android.graphics.Matrix;

import com.netease.nrtc.base.thread.DelayedRunner;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.gl.ToI420Task;

public final class SurfaceTextureBuffer implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int textureId;
    private final Matrix transformMatrix;
    private final SurfaceTextureHelper surfaceTextureHelper;
    private final Runnable releaseCallback;
    private final Object refLock;
    private int refCount;

    public SurfaceTextureBuffer(int width, int height, Type type, int textureId, Matrix transformMatrix, SurfaceTextureHelper surfaceTextureHelper, Runnable releaseCallback) {
        this.refLock = new Object();
        this.width = width;
        this.height = height;
        this.type = type;
        this.textureId = textureId;
        this.transformMatrix = transformMatrix;
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.releaseCallback = releaseCallback;
        this.refCount = 1;
    }

    @Override
    public final Type getType() {
        return this.type;
    }

    @Override
    public final int getTextureId() {
        return this.textureId;
    }

    @Override
    public final Matrix getTransformMatrix() {
        return this.transformMatrix;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final VideoFrame.I420Buffer toI420() {
        // The one-element array lets the task hand its result back to this thread.
        VideoFrame.I420Buffer[] buffers = new VideoFrame.I420Buffer[1];
        // the conversion runs on the helper's handler thread and fills buffers[0] before returning
        DelayedRunner.runSync(this.surfaceTextureHelper.handler, new ToI420Task(this.surfaceTextureHelper, buffers, this));
        return buffers[0];
    }

    @Override
    public final void retain() {
        synchronized (this.refLock) {
            ++this.refCount;
        }
    }

    @Override
    public final void release() {
        synchronized (this.refLock) {
            --this.refCount;
            // The callback runs inside the lock, and only when the count lands exactly on 0, so a
            // further release does not run it again.
            if (this.refCount == 0 && this.releaseCallback != null) {
                this.releaseCallback.run();
            }

        }
    }

    @Override
    public final VideoFrame.Buffer cropAndScale(int cropX, int cropY, int croppedWidth, int croppedHeight, int scaleWidth, int scaleHeight) {
        // This reference is taken for the child; the child's FrameReleaser drops it when the
        // child's own count reaches 0, which keeps the shared texture alive until then.
        this.retain();
        Matrix cropAndScaleMatrix = new Matrix(this.transformMatrix);
        // The crop offset and size are normalized by this buffer's size and applied before the
        // existing transform. Example: 640x480 cropped at (160,120) to 320x240 gives translate
        // (0.25,0.25) and scale (0.5,0.5).
        cropAndScaleMatrix.preTranslate((float) cropX / width, (float) cropY / height);
        cropAndScaleMatrix.preScale((float) croppedWidth / width, (float) croppedHeight / height);
        // The child reports the scale size but samples the same texture; no pixels are resized
        // here.
        return new SurfaceTextureBuffer(scaleWidth, scaleHeight, type, textureId, cropAndScaleMatrix, surfaceTextureHelper, new FrameReleaser(this));
    }

}
