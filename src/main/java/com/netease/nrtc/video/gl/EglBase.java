package com.netease.nrtc.video.gl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * An EGL display, context and at most one surface, bound to the thread that makes it current.
 * EglBase14 runs on EGL14, EglBase10 on EGL10; EglBaseFactory picks the one that fits a shared
 * context.
 */
public abstract class EglBase {

    /**
     * The EGL context that another EglBase may share, from EglBase14 or EglBase10.
     */
    public interface Context {
    }

    static final int EGL_OPENGL_ES2_BIT = 4;
    static final int EGL_RECORDABLE_ANDROID = 0x3142;
    static final int EGL_NONE = 0x3038, EGL_RED_SIZE = 0x3024, EGL_GREEN_SIZE = 0x3023,
            EGL_BLUE_SIZE = 0x3022, EGL_ALPHA_SIZE = 0x3021, EGL_RENDERABLE_TYPE = 0x3040,
            EGL_SURFACE_TYPE = 0x3033, EGL_PBUFFER_BIT = 0x0001;

    public static final int[] CONFIG_PLAIN = {
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8,
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_NONE};
    /** 16-bit colour, enough for on-screen video and cheaper to fill. */
    public static final int[] CONFIG_PLAIN_565 = {
            EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5,
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_NONE};
    public static final int[] CONFIG_PIXEL_BUFFER = {
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8,
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_SURFACE_TYPE, EGL_PBUFFER_BIT, EGL_NONE};
    /** For a MediaCodec input surface. */
    public static final int[] CONFIG_RECORDABLE = {
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8,
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL_NONE};

    public abstract void createSurface(Surface surface);

    public abstract void createSurface(SurfaceTexture surfaceTexture);

    /** A 1x1 pbuffer, so the context can be made current without a window. */
    public abstract void createPbufferSurface();

    public abstract Context getEglBaseContext();

    public abstract boolean hasSurface();

    public abstract int surfaceWidth();

    public abstract int surfaceHeight();

    public abstract void releaseSurface();

    public abstract void release();

    public abstract void makeCurrent();

    public abstract void detachCurrent();

    public abstract void swapBuffers();
}
