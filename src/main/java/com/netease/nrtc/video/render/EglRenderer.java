/*
 * Hands frames from any thread to a private HandlerThread that draws them with an EGL context and
 * a FrameRenderer. Calls go in order: init, then createEglSurface once a window exists, then
 * renderFrame for each frame; releaseEglSurface and release undo those steps. A single pending
 * slot guarded by frameLock holds the newest retained frame, and one posted task drains it, so a
 * burst of frames collapses to the latest. Snapshot listeners are queued on the render thread and
 * each is served once, at its own scale, after the next successful swap. Only the render thread
 * touches eglBase, the drawer, the listener list and the fps counters.
 */
package com.netease.nrtc.video.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBaseFactory;
import com.netease.nrtc.video.gl.GlDrawer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Draws frames into a window surface on its own render thread, for SurfaceViewRenderer and
 * TextureViewRenderer. Only the newest frame waits; an older one not yet drawn is dropped. Where
 * no EGL context can be had, frames are dropped and a snapshot listener gets a null bitmap.
 */
public class EglRenderer {
    /**
     * Names both the render thread and the log tag.
     */
    private static final String TAG = "EglRenderer";
    /**
     * Length of one fps window: once at least 4000 ms have passed, the rate is reported and the
     * counters start over.
     */
    private static final long LOG_INTERVAL_MS = 4000;

    /** Hears the render rate, every few seconds. */
    public interface RendererListener {
        void onReportedFps(float fps);
    }

    /** Hears the next drawn frame once, as a bitmap (null when it could not be read). */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    /**
     * One queued snapshot request: scale multiplies the frame's rotated size to give the bitmap
     * size, and a null drawer means the renderer's own drawer is used.
     */
    private static final class FrameListenerAndParams {
        final FrameListener listener;
        final float scale;
        final GlDrawer drawer;

        FrameListenerAndParams(FrameListener listener, float scale, GlDrawer drawer) {
            this.listener = listener;
            this.scale = scale;
            this.drawer = drawer;
        }
    }

    /**
     * Guards renderThreadHandler. Null there means not initialized or already released, and every
     * public entry point checks it.
     */
    private final Object handlerLock = new Object();
    private Handler renderThreadHandler;
    private final List<FrameListenerAndParams> frameListeners = new ArrayList<>();
    /**
     * Guards pendingFrame, the one retained frame waiting for the render thread, which callers of
     * renderFrame, the render thread and release all touch.
     */
    private final Object frameLock = new Object();
    private VideoFrame pendingFrame;
    private final Object layoutLock = new Object();
    /**
     * Zero, the default, means draw at the frame's own aspect, so nothing is cropped.
     */
    private float layoutAspectRatio;
    private volatile boolean mirror;
    /**
     * Only tags log lines.
     */
    private volatile long tagId;

    // Render thread only.
    private EglBase eglBase;
    private GlDrawer drawer;
    private RendererListener rendererListener;
    private final FrameRenderer frameRenderer = new FrameRenderer();
    private int framesRendered;
    private long statisticsStartMs;

    /**
     * Throws if already running. EGL setup runs as the first task on the new thread; if it fails,
     * eglBase stays null, every later frame is dropped and snapshot listeners get null.
     */
    public void init(final EglBase.Context sharedContext, final int[] configAttributes, GlDrawer drawer,
                     RendererListener listener) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                throw new IllegalStateException(TAG + " already initialized");
            }
            this.drawer = drawer;
            this.rendererListener = listener;
            HandlerThread renderThread = new HandlerThread(TAG);
            renderThread.start();
            renderThreadHandler = new Handler(renderThread.getLooper());
            renderThreadHandler.post(() -> {
                try {
                    eglBase = EglBaseFactory.create(sharedContext, configAttributes);
                } catch (RuntimeException e) {
                    Trace.logError(TAG, tagId, "no EGL context, frames are dropped: " + e.getMessage());
                }
                // The fps window starts when the thread is set up, not at the first frame.
                statisticsStartMs = SystemClock.elapsedRealtime();
            });
        }
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void createEglSurface(Surface surface) {
        createEglSurfaceInternal(surface);
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
        createEglSurfaceInternal(surfaceTexture);
    }

    /**
     * Does nothing when there is no EGL context or a surface already exists, so a second call
     * before releaseEglSurface is ignored. An unpack alignment of 1 lets rows of any byte width
     * upload without padding.
     */
    private void createEglSurfaceInternal(final Object surface) {
        postToRenderThread(() -> {
            if (eglBase != null && !eglBase.hasSurface()) {
                try {
                    if (surface instanceof Surface) {
                        eglBase.createSurface((Surface) surface);
                    } else {
                        eglBase.createSurface((SurfaceTexture) surface);
                    }
                    eglBase.makeCurrent();
                    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                } catch (RuntimeException e) {
                    Trace.logError(TAG, tagId, "createEglSurface failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Releases the window surface on the render thread, then runs completionCallback (at once when
     * the renderer was never started or is released).
     */
    public void releaseEglSurface(final Runnable completionCallback) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                // Jumps ahead of queued render tasks so the surface goes away without waiting for
                // them. The context is detached before the surface is released, and the callback
                // runs on the render thread.
                renderThreadHandler.postAtFrontOfQueue(() -> {
                    if (eglBase != null) {
                        eglBase.detachCurrent();
                        eglBase.releaseSurface();
                    }
                    completionCallback.run();
                });
                return;
            }
        }
        completionCallback.run();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        synchronized (layoutLock) {
            this.layoutAspectRatio = layoutAspectRatio;
        }
    }

    /**
     * Retains the frame and parks it in the pending slot. A task is posted only when the slot was
     * empty; if a frame was still waiting, it is released and replaced, and the task already
     * queued draws the newer one. Example: frames A and B arrive before the task runs, so A is
     * released undrawn and only B is drawn. Frames that arrive before init or after release are
     * ignored and not retained.
     */
    public void renderFrame(VideoFrame frame) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            synchronized (frameLock) {
                boolean dropOld = pendingFrame != null;
                if (dropOld) {
                    pendingFrame.release();
                }
                pendingFrame = frame;
                frame.retain();
                if (!dropOld) {
                    renderThreadHandler.post(this::renderFrameOnRenderThread);
                }
            }
        }
    }

    /**
     * Takes the pending frame out under the lock, so a frame that arrives during drawing posts a
     * fresh task.
     */
    private void renderFrameOnRenderThread() {
        VideoFrame frame;
        synchronized (frameLock) {
            frame = pendingFrame;
            pendingFrame = null;
        }
        if (frame == null) {
            return;
        }
        // Without a context or surface the frame is dropped and any waiting snapshot listeners get
        // null at once.
        if (eglBase == null || !eglBase.hasSurface()) {
            notifyFrameListeners(null);
            frame.release();
            return;
        }
        // Example: a 1280x720 frame in a 9:16 layout gives frameAspect 1.78 and drawnAspect
        // 0.5625, so getLayoutMatrix scales x by about 0.32 and only the middle third of the width
        // shows.
        float frameAspect = frame.getRotatedWidth() / (float) frame.getRotatedHeight();
        float drawnAspect;
        synchronized (layoutLock) {
            drawnAspect = layoutAspectRatio != 0f ? layoutAspectRatio : frameAspect;
        }
        Matrix layout = RenderCommon.toAndroidMatrix(RenderCommon.getLayoutMatrix(mirror, frameAspect, drawnAspect));
        try {
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            frameRenderer.render(frame, drawer, layout, 0, 0, eglBase.surfaceWidth(), eglBase.surfaceHeight());
            eglBase.swapBuffers();
            framesRendered++;
            // readBitmap reads the head of the list before it is removed, so each listener gets
            // its own bitmap at its own scale.
            while (!frameListeners.isEmpty()) {
                Bitmap bitmap = readBitmap(frame, layout);
                frameListeners.remove(0).listener.onFrame(bitmap);
            }
        } catch (RuntimeException e) {
            Trace.logError(TAG, tagId, "renderFrame failed: " + e.getMessage());
        } finally {
            // Releases the reference taken in renderFrame, whether drawing succeeded or threw.
            frame.release();
        }
        // Example: 120 frames drawn over 4000 ms report 30 fps.
        long now = SystemClock.elapsedRealtime();
        if (now - statisticsStartMs >= LOG_INTERVAL_MS) {
            if (rendererListener != null) {
                rendererListener.onReportedFps(framesRendered * 1000f / (now - statisticsStartMs));
            }
            framesRendered = 0;
            statisticsStartMs = now;
        }
    }

    /**
     * Draws the frame again into an offscreen RGBA texture attached to a temporary framebuffer and
     * reads it back. Example: scale 0.5 on a 1280x720 frame gives 640x360 and a 921600-byte
     * buffer. A scale that rounds either side to zero or below returns null.
     */
    private Bitmap readBitmap(VideoFrame frame, Matrix layout) {
        FrameListenerAndParams first = frameListeners.get(0);
        int width = (int) (first.scale * frame.getRotatedWidth());
        int height = (int) (first.scale * frame.getRotatedHeight());
        if (width <= 0 || height <= 0) {
            return null;
        }
        int[] ids = new int[2];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, ids, 1);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[1]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[0], 0);
        // Flipped about the centre because glReadPixels returns rows bottom-up while the Bitmap is
        // filled top-down.
        Matrix flipped = new Matrix(layout);
        flipped.postScale(1f, -1f, 0.5f, 0.5f);
        frameRenderer.render(frame, first.drawer != null ? first.drawer : drawer, flipped, 0, 0, width, height);
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // Rebinds the default framebuffer before deleting, so the window surface is the draw
        // target again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, ids, 1);
        GLES20.glDeleteTextures(1, ids, 0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /**
     * Gives every listener the same bitmap (null on the drop and release paths) and empties the
     * list.
     */
    private void notifyFrameListeners(Bitmap bitmap) {
        for (Iterator<FrameListenerAndParams> it = frameListeners.iterator(); it.hasNext(); ) {
            it.next().listener.onFrame(bitmap);
            it.remove();
        }
    }

    public void addFrameListener(FrameListener listener, float scale) {
        addFrameListener(listener, scale, null);
    }

    /**
     * The listener is added on the render thread, so it applies from the first frame drawn after
     * that task runs. If nothing could be posted, it gets null at once.
     */
    public void addFrameListener(final FrameListener listener, final float scale, final GlDrawer drawerParam) {
        if (!postToRenderThread(() -> frameListeners.add(new FrameListenerAndParams(listener, scale, drawerParam)))) {
            listener.onFrame(null);
        }
    }

    /**
     * Matches by identity. Because it is posted, render tasks already queued run first and may
     * still deliver to this listener.
     */
    public void removeFrameListener(final FrameListener listener) {
        postToRenderThread(() -> {
            for (Iterator<FrameListenerAndParams> it = frameListeners.iterator(); it.hasNext(); ) {
                if (it.next().listener == listener) {
                    it.remove();
                }
            }
        });
    }

    /** Fills the surface with black. */
    public void clearImage() {
        postToRenderThread(() -> {
            if (eglBase != null && eglBase.hasSurface()) {
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                eglBase.swapBuffers();
            }
        });
    }

    /**
     * Frees the GL resources and ends the render thread; a later init starts again.
     */
    public void release() {
        // Clears the handler under handlerLock so no new work is accepted, then drops every queued
        // task, a pending render included, before posting the teardown. GL objects are freed on
        // the render thread where the context is current, listeners get null and the looper quits,
        // ending the thread. The dropped render task can no longer release the pending frame, so
        // it is released here.
        final Handler handler;
        synchronized (handlerLock) {
            handler = renderThreadHandler;
            renderThreadHandler = null;
        }
        if (handler == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> {
            if (eglBase != null) {
                frameRenderer.release();
                if (drawer != null) {
                    drawer.release();
                }
                eglBase.release();
                eglBase = null;
            }
            notifyFrameListeners(null);
            handler.getLooper().quit();
        });
        synchronized (frameLock) {
            if (pendingFrame != null) {
                pendingFrame.release();
                pendingFrame = null;
            }
        }
    }

    /**
     * False when not initialized, already released, or the looper refuses the post.
     */
    private boolean postToRenderThread(Runnable runnable) {
        synchronized (handlerLock) {
            return renderThreadHandler != null && renderThreadHandler.post(runnable);
        }
    }
}
