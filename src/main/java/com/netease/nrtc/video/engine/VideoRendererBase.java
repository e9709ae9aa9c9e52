/*
 * Abstract contract for a video renderer: orientation controls (mirror, flip, rotation, scale
 * mode), a start, stop and release lifecycle, frame submission, and queries for the viewport,
 * frame and display sizes. It has no state or code of its own.
 */
package com.netease.nrtc.video.engine;

import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

public abstract class VideoRendererBase {

    public abstract void setMirror(boolean mirror);

    public abstract void setFlip(boolean flip);

    public abstract boolean isRendering();

    public abstract void setRotation(int rotation);

    public abstract void setScaleMode(int scaleMode);

    public abstract void start();

    public abstract void stop();

    /**
     * Only the width, the Y plane and its stride appear in the signature; no height or chroma
     * planes are passed.
     */
    public abstract void renderFrame(int width, byte[] y, int strideY);

    public abstract void release();

    public abstract void setZOrder(int nZOrder);

    public abstract void setEnabled(boolean enabled);

    public abstract boolean isPaused();

    public abstract boolean isStarted();

    public abstract boolean attachRender(IVideoRender render, boolean isMirror, int resizeMode);

    public abstract boolean waitForFrame(long timestamp);

    /**
     * These sizes come back as int arrays, so each implementation fixes the element layout.
     */
    public abstract int[] getViewport();

    public abstract boolean setEglContext(EglBase.Context context);

    public abstract int getRotationState();

    public abstract int[] getFrameSize();

    public abstract int[] getDisplaySize();
}
