/*
 * Wraps EGL14 to hold one display, one OpenGL ES 2 context and at most one window or pbuffer
 * surface, following the same call order as EglBase10: construct, create a surface, make current,
 * draw and swap, release. A static lock, shared by every instance in the process, is held around
 * context creation, makeCurrent, detach and both swaps. An extra swapBuffers stamps a presentation
 * time on the frame. release() leaves the display field set and replaces the context with
 * EGL_NO_CONTEXT, which is what checkIsNotReleased then trips on.
 */
package com.netease.nrtc.video.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EglBase on EGL14 (API 17 and later), the one a MediaCodec input surface needs for its
 * presentation time.
 */
public class EglBase14 extends EglBase {
    /**
     * Static, so it serializes across all instances: two threads cannot create contexts, change
     * current bindings or swap at the same moment, even on different EglBase14 objects.
     */
    private static final Object lock = new Object();

    /**
     * Final, so unlike in EglBase10 the display field survives release(); the released state rests
     * on eglContext.
     */
    private final EGLDisplay eglDisplay;
    private final EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Wraps a raw android.opengl context; EglBaseFactory casts every shared context that is not an
     * EglBase10.Context to this type, null included.
     */
    public static class Context implements EglBase.Context {
        private final EGLContext egl14Context;

        public Context(EGLContext eglContext) {
            this.egl14Context = eglContext;
        }

        public EGLContext getRawContext() {
            return egl14Context;
        }
    }

    /**
     * Throws RuntimeException when the platform gives no display, config or context; a host
     * without GL (such as a JVM) ends here.
     */
    public EglBase14(Context sharedContext, int[] configAttributes) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == null || eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("Unable to get EGL14 display: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        int[] version = new int[2];
        // Offsets 0 and 1 put the major version in version[0] and the minor in version[1]; neither
        // is used afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL14: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // The zeros are array offsets. At most one config is asked for; zero matches or an empty
        // slot fails.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            throw new RuntimeException("Unable to find a matching EGL14 config");
        }
        eglConfig = configs[0];
        // A null wrapper and a wrapper around null both mean no sharing.
        EGLContext shared = sharedContext == null || sharedContext.egl14Context == null
                ? EGL14.EGL_NO_CONTEXT : sharedContext.egl14Context;
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        synchronized (lock) {
            eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, shared, contextAttributes, 0);
        }
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("Failed to create EGL14 context: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public void createSurface(Surface surface) {
        createSurfaceInternal(surface);
    }

    @Override
    public void createSurface(SurfaceTexture surfaceTexture) {
        createSurfaceInternal(surfaceTexture);
    }

    private void createSurfaceInternal(Object surface) {
        checkIsNotReleased();
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        // EGL14 takes the Surface or SurfaceTexture directly, so no holder wrapper is needed here.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfaceAttribs, 0);
        // Reset on failure so hasSurface() stays false and a retry is allowed.
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            eglSurface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException("Failed to create window surface: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public void createPbufferSurface() {
        checkIsNotReleased();
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        // Uses the context's config, which must support pbuffers for this to succeed.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttribs, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            eglSurface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException("Failed to create pixel buffer surface: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public Context getEglBaseContext() {
        return new Context(eglContext);
    }

    @Override
    public boolean hasSurface() {
        return eglSurface != EGL14.EGL_NO_SURFACE;
    }

    @Override
    public int surfaceWidth() {
        return querySurface(EGL14.EGL_WIDTH);
    }

    @Override
    public int surfaceHeight() {
        return querySurface(EGL14.EGL_HEIGHT);
    }

    /**
     * Both size getters go through here; a failed query leaves the zeroed value, so 0 is returned.
     */
    private int querySurface(int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, what, value, 0);
        return value[0];
    }

    @Override
    public void releaseSurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    @Override
    public void release() {
        checkIsNotReleased();
        releaseSurface();
        // Surface destroyed and context unbound before the context is destroyed; eglReleaseThread
        // then frees this thread's EGL state before the display is terminated.
        detachCurrent();
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
        // Only the context is reset, which is enough for checkIsNotReleased to throw on every
        // later checked call.
        eglContext = EGL14.EGL_NO_CONTEXT;
    }

    @Override
    public void makeCurrent() {
        checkIsNotReleased();
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface - can't make current");
        }
        // Holding the shared lock keeps this binding from interleaving with another instance's
        // creation, binding or swap.
        synchronized (lock) {
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }
    }

    @Override
    public void detachCurrent() {
        // No released check, so release() can call it; the result is ignored.
        synchronized (lock) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
    }

    @Override
    public void swapBuffers() {
        checkIsNotReleased();
        synchronized (lock) {
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
    }

    /** Swaps with the presentation time that an encoder surface stamps on the frame. */
    public void swapBuffers(long timeStampNs) {
        checkIsNotReleased();
        synchronized (lock) {
            // The presentation time must be set before the swap that queues the frame; both run in
            // one lock hold, so no other instance's swap comes between them.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timeStampNs);
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
    }

    private void checkIsNotReleased() {
        // eglDisplay and eglConfig stay set for the object's life here, so in practice eglContext
        // alone marks release.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || eglContext == EGL14.EGL_NO_CONTEXT || eglConfig == null) {
            throw new RuntimeException("This object has been released");
        }
    }
}
