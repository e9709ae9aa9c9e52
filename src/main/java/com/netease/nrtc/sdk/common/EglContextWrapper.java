package com.netease.nrtc.sdk.common;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBase10;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.nrtc.video.gl.EglBaseFactory;

/**
 * The engine's own EGL context, shared with the capturer and the renderers until the app hands in
 * one of its own. getEglContext gives the platform context: android.opengl.EGLContext when
 * isEGL14Supported, else javax.microedition.khronos.egl.EGLContext; null when the host has no EGL.
 */
public class EglContextWrapper {
    private static final String TAG = "EglContextWrapper";

    private EglBase eglBase;

    private EglContextWrapper(EglBase eglBase) {
        this.eglBase = eglBase;
    }

    public static EglContextWrapper createEglContext() {
        EglBase eglBase = null;
        try {
            eglBase = EglBaseFactory.create(null, EglBase.CONFIG_PIXEL_BUFFER);
        } catch (RuntimeException e) {
            Trace.logError(TAG, "create egl context failed: " + e.getMessage());
        }
        return new EglContextWrapper(eglBase);
    }

    public boolean isEGL14Supported() {
        return !(eglBase instanceof EglBase10);
    }

    public synchronized Object getEglContext() {
        if (eglBase == null) {
            return null;
        }
        EglBase.Context context = eglBase.getEglBaseContext();
        return context instanceof EglBase14.Context ? ((EglBase14.Context) context).getRawContext()
                : ((EglBase10.Context) context).getRawContext();
    }

    public synchronized void release() {
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }
}
