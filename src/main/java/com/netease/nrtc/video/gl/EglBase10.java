/*
 * Wraps EGL10 to hold one display, one OpenGL ES 2 context and at most one window or pbuffer
 * surface. The constructor sets up display, config and context, optionally sharing another
 * EglBase10's context. A surface must be created before makeCurrent(), and swapBuffers() draws
 * into whichever surface is held. release() tears everything down and leaves sentinel values that
 * make every later checked call throw.
 */
package com.netease.nrtc.video.gl;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EglBase on EGL10, for an app that shares a javax.microedition EGLContext.
 */
public class EglBase10 extends EglBase {
    /**
     * Attribute key for the client API version; the constructor pairs it with 2 to ask for an
     * OpenGL ES 2 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private final EGL10 egl;
    /**
     * Display and context are not final because release() resets them to EGL10's NO_ values, which
     * checkIsNotReleased reads as the released state.
     */
    private EGLContext eglContext;
    private final EGLConfig eglConfig;
    private EGLDisplay eglDisplay;
    /**
     * EGL_NO_SURFACE means no surface is held; both create paths refuse to replace a held one, so
     * at most one exists at a time.
     */
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

    /**
     * Wraps a raw EGL10 context so it can travel as an EglBase.Context; EglBaseFactory builds an
     * EglBase10 only when it sees this type.
     */
    public static class Context implements EglBase.Context {
        private final EGLContext eglContext;

        public Context(EGLContext eglContext) {
            this.eglContext = eglContext;
        }

        public EGLContext getRawContext() {
            return eglContext;
        }
    }

    /**
     * Throws RuntimeException when the platform gives no EGL display, config or context.
     */
    public EglBase10(Context sharedContext, int[] configAttributes) {
        egl = (EGL10) EGLContext.getEGL();
        if (egl == null) {
            throw new RuntimeException("Unable to get EGL10");
        }
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == null || eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("Unable to get EGL10 display: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        // The version numbers are not used, so a throwaway two-element array takes them.
        if (!egl.eglInitialize(eglDisplay, new int[2])) {
            throw new RuntimeException("Unable to initialize EGL10: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config. A call that succeeds but matches nothing still fails here,
        // as does an empty slot.
        if (!egl.eglChooseConfig(eglDisplay, configAttributes, configs, 1, numConfigs)
                || numConfigs[0] <= 0 || configs[0] == null) {
            throw new RuntimeException("Unable to find a matching EGL10 config");
        }
        eglConfig = configs[0];
        // A null wrapper and a wrapper around null both mean no sharing.
        EGLContext shared = sharedContext == null || sharedContext.eglContext == null
                ? EGL10.EGL_NO_CONTEXT : sharedContext.eglContext;
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, shared,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("Failed to create EGL10 context: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    @Override
    public void createSurface(Surface surface) {
        // EGL10 takes a SurfaceHolder or SurfaceTexture as native window: a Surface goes in
        // through a holder that only hands it out.
        createSurfaceInternal(new SurfaceHolder() {
            @Override public void addCallback(Callback callback) { }
            @Override public void removeCallback(Callback callback) { }
            @Override public boolean isCreating() { return false; }
            @Override public void setType(int type) { }
            @Override public void setFixedSize(int width, int height) { }
            @Override public void setSizeFromLayout() { }
            @Override public void setFormat(int format) { }
            @Override public void setKeepScreenOn(boolean screenOn) { }
            @Override public android.graphics.Canvas lockCanvas() { return null; }
            @Override public android.graphics.Canvas lockCanvas(android.graphics.Rect rect) { return null; }
            @Override public void unlockCanvasAndPost(android.graphics.Canvas canvas) { }
            @Override public android.graphics.Rect getSurfaceFrame() { return null; }
            @Override public Surface getSurface() { return surface; }
        });
    }

    @Override
    public void createSurface(SurfaceTexture surfaceTexture) {
        createSurfaceInternal(surfaceTexture);
    }

    /**
     * nativeWindow is what EGL10 takes as a window here: the holder built above or a
     * SurfaceTexture.
     */
    private void createSurfaceInternal(Object nativeWindow) {
        checkIsNotReleased();
        if (eglSurface != EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, nativeWindow, new int[]{EGL10.EGL_NONE});
        // On failure the field goes back to EGL_NO_SURFACE, so hasSurface() stays false and a
        // later create is still allowed.
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            eglSurface = EGL10.EGL_NO_SURFACE;
            throw new RuntimeException("Failed to create window surface: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    @Override
    public void createPbufferSurface() {
        checkIsNotReleased();
        if (eglSurface != EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        // Uses the context's config, so that config must support pbuffers; CONFIG_PIXEL_BUFFER
        // asks for that bit, while a config chosen without it may not have it.
        eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig,
                new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            eglSurface = EGL10.EGL_NO_SURFACE;
            throw new RuntimeException("Failed to create pixel buffer surface: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    @Override
    public Context getEglBaseContext() {
        // A new wrapper around the same raw context on each call. Called after release() it wraps
        // EGL_NO_CONTEXT, which a new EglBase10 takes as no sharing.
        return new Context(eglContext);
    }

    @Override
    public boolean hasSurface() {
        return eglSurface != EGL10.EGL_NO_SURFACE;
    }

    @Override
    public int surfaceWidth() {
        // The result lands in a zeroed one-element array, so a failed query returns 0.
        int[] value = new int[1];
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_WIDTH, value);
        return value[0];
    }

    @Override
    public int surfaceHeight() {
        int[] value = new int[1];
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_HEIGHT, value);
        return value[0];
    }

    @Override
    public void releaseSurface() {
        // Does nothing when no surface is held and has no released check, so release() can call it
        // and repeated calls are harmless.
        if (eglSurface != EGL10.EGL_NO_SURFACE) {
            egl.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL10.EGL_NO_SURFACE;
        }
    }

    @Override
    public void release() {
        checkIsNotReleased();
        // The surface is destroyed and the context unbound from this thread before the context is
        // destroyed and the display terminated.
        releaseSurface();
        detachCurrent();
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
        // These sentinels make checkIsNotReleased throw, so a second release() or any checked call
        // afterwards fails instead of reaching a terminated display.
        eglContext = EGL10.EGL_NO_CONTEXT;
        eglDisplay = EGL10.EGL_NO_DISPLAY;
    }

    @Override
    public void makeCurrent() {
        checkIsNotReleased();
        if (eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface - can't make current");
        }
        // The same surface serves as both draw and read target; a failure throws with the EGL
        // error in hex.
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    @Override
    public void detachCurrent() {
        // Unbinds whatever is current on the calling thread; it has no released check and ignores
        // the result, so release() can call it.
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    }

    @Override
    public void swapBuffers() {
        checkIsNotReleased();
        // The result of eglSwapBuffers is not checked.
        egl.eglSwapBuffers(eglDisplay, eglSurface);
    }

    private void checkIsNotReleased() {
        // eglConfig is final and set in the constructor, so the display and context sentinels
        // carry the released state.
        if (eglDisplay == EGL10.EGL_NO_DISPLAY || eglContext == EGL10.EGL_NO_CONTEXT || eglConfig == null) {
            throw new RuntimeException("This object has been released");
        }
    }
}
