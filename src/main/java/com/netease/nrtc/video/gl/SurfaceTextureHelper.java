/*
 * Runs a HandlerThread holding an EGL context, an OES texture and the SurfaceTexture a producer
 * draws into, and hands each new frame to a listener on that thread. Construction, stopListening,
 * dispose and textureToI420 run there through invoke(), which calls directly when already on the
 * thread and otherwise posts a FutureTask and blocks. Delivery is gated by flags written only on
 * the thread: the frame-available callback sets a pending flag, and tryDeliverTextureFrame latches
 * a frame only when a listener is set, EGL exists, no frame is out and the helper is not quitting.
 * dispose() frees at once if no frame is out, else the next returnTextureFrame does.
 */
package com.netease.nrtc.video.gl;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.frame.NV21TextureBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Owns a thread with an EGL context, an OES texture and the SurfaceTexture that a camera or a
 * screen capture draws into. Each new texture frame goes to the listener on that thread; the next
 * one is taken only after returnTextureFrame(). On a host without EGL the thread, the handler and
 * the SurfaceTexture still serve, for capture into byte buffers, and no texture frame arrives.
 */
public class SurfaceTextureHelper {
    private static final String TAG = "SurfaceTextureHelper";

    /**
     * Hears a new texture frame, on the helper's thread.
     */
    public interface TextureFrameListener {
        void onTextureFrame(int oesTextureId, float[] transformMatrix, long timestampNs);
    }

    private final Handler handler;
    private final EglBase eglBase;
    private final SurfaceTexture surfaceTexture;
    private final int oesTextureId;
    /**
     * Tags the post made by startListening, so stopListening can drop it if it has not run yet.
     */
    private final Object listenerToken = new Object();
    private TextureFrameListener listener;
    /**
     * Set by the frame-available callback and cleared when a frame is latched; several callbacks
     * before that leave it simply true.
     */
    private boolean hasPendingTexture;
    /**
     * True from delivery until returnTextureFrame runs on the thread; while true no further frame
     * is latched.
     */
    private volatile boolean isTextureInUse;
    private boolean isQuitting;
    private GlDrawer drawer;

    public static SurfaceTextureHelper create(final String threadName, final EglBase.Context sharedContext) {
        final HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        // Constructing on the new thread makes the EGL context current there, where every later GL
        // call of this helper runs.
        return invoke(handler, () -> new SurfaceTextureHelper(sharedContext, handler));
    }

    private SurfaceTextureHelper(EglBase.Context sharedContext, Handler handler) {
        this.handler = handler;
        EglBase egl = null;
        int textureId = 0;
        try {
            // A pixel-buffer config with a 1x1 pbuffer is enough, since the helper only needs a
            // current context, not a window.
            egl = EglBaseFactory.create(sharedContext, EglBase.CONFIG_PIXEL_BUFFER);
            egl.createPbufferSurface();
            egl.makeCurrent();
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } catch (RuntimeException e) {
            Trace.logError(TAG, "no EGL for texture capture: " + e.getMessage());
            if (egl != null) {
                egl.release();
            }
            egl = null;
        }
        this.eglBase = egl;
        this.oesTextureId = textureId;
        this.surfaceTexture = new SurfaceTexture(textureId);
        // The callback is delivered through the handler, so the pending flag and delivery stay on
        // the helper's thread.
        surfaceTexture.setOnFrameAvailableListener(st -> {
            hasPendingTexture = true;
            tryDeliverTextureFrame();
        }, handler);
    }

    private static <T> T invoke(Handler handler, Callable<T> callable) {
        // Running directly on the helper's own thread avoids posting to itself and waiting, which
        // would block forever.
        if (Looper.myLooper() == handler.getLooper()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // From another thread the call is queued and the caller blocks until it has run; a failure
        // comes back from get() wrapped, then wrapped again in RuntimeException.
        FutureTask<T> task = new FutureTask<>(callable);
        handler.post(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void startListening(final TextureFrameListener listener) {
        // A second call while a listener is set throws; stopListening clears it so a new one can
        // be set.
        if (this.listener != null) {
            throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
        }
        // Posted with the token at the current uptime, so it keeps queue order and can be
        // cancelled; once set, a frame that arrived earlier is delivered right away.
        handler.postAtTime(() -> {
            this.listener = listener;
            tryDeliverTextureFrame();
        }, listenerToken, SystemClock.uptimeMillis());
    }

    public void stopListening() {
        // Drops a startListening post that has not run, then clears the listener on the thread and
        // waits, so no onTextureFrame call is in progress or starts after this returns.
        handler.removeCallbacksAndMessages(listenerToken);
        invoke(handler, () -> {
            listener = null;
            return null;
        });
    }

    public void setTextureSize(int width, int height) {
        // Sets the default size of the buffers the producer draws into the SurfaceTexture.
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Shares the helper's queue, so posted work runs on the same thread as frame delivery.
     */
    public boolean postAtTime(Runnable runnable, Object token, long uptimeMillis) {
        return handler.postAtTime(runnable, token, uptimeMillis);
    }

    public void removeCallbacks(Object token) {
        // A null token makes removeCallbacksAndMessages drop everything queued on the handler, the
        // helper's own posts included.
        handler.removeCallbacksAndMessages(token);
    }

    public void checkIsOnHandlerThread() {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Wrong thread: not on " + handler.getLooper().getThread().getName());
        }
    }

    /**
     * For a stuck thread: logs where it stands and interrupts it.
     */
    public void abort() {
        Thread thread = handler.getLooper().getThread();
        // The stack trace is logged first, since interrupting only sets a flag that the thread's
        // code must notice.
        Trace.logError(TAG, thread.getName() + " stuck at " + Arrays.toString(thread.getStackTrace()));
        thread.interrupt();
    }

    /**
     * Hands the texture back after a frame, so the next one can be delivered.
     */
    public void returnTextureFrame() {
        // Posted so the flag changes in order with deliveries on the thread; if dispose() already
        // ran, this is where the deferred release happens.
        handler.post(() -> {
            isTextureInUse = false;
            if (isQuitting) {
                release();
            } else {
                tryDeliverTextureFrame();
            }
        });
    }

    public VideoFrame.TextureBuffer createTextureBuffer(int width, int height, Matrix transformMatrix) {
        // Passes this helper and returnTextureFrame as the buffer's release callback, on the same
        // OES texture each time.
        return new NV21TextureBuffer(width, height, VideoFrame.TextureBuffer.Type.OES, oesTextureId,
                transformMatrix, this, this::returnTextureFrame);
    }

    /**
     * Draws the texture into an offscreen RGBA target on this helper's thread and reads it back as
     * I420 (BT.601).
     */
    public VideoFrame.I420Buffer textureToI420(final VideoFrame.TextureBuffer buffer) {
        return invoke(handler, () -> {
            // Without EGL there is no context to draw with; the exception reaches the caller
            // wrapped by invoke().
            if (eglBase == null) {
                throw new IllegalStateException("no EGL context to read the texture");
            }
            final int width = buffer.getWidth();
            final int height = buffer.getHeight();
            // ids[0] holds the RGBA target texture and ids[1] the framebuffer; both are deleted
            // before returning.
            int[] ids = new int[2];
            GLES20.glGenTextures(1, ids, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            // Null data allocates storage only, width by height RGBA.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glGenFramebuffers(1, ids, 1);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[1]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, ids[0], 0);
            // Built lazily on the first read and freed in release().
            if (drawer == null) {
                drawer = new GlDrawer();
            }
            float[] matrix = com.netease.nrtc.video.render.RenderCommon.toGlMatrix(
                    buffer.getTransformMatrix());
            // Any type other than OES is drawn as a 2D RGB texture.
            if (buffer.getType() == VideoFrame.TextureBuffer.Type.OES) {
                drawer.drawOes(buffer.getTextureId(), matrix, width, height, 0, 0, width, height);
            } else {
                drawer.drawRgb(buffer.getTextureId(), matrix, width, height, 0, 0, width, height);
            }
            // Four bytes a pixel, so a 640x480 frame needs 1,228,800 bytes. The read comes before
            // the framebuffer is unbound, since it reads from the bound one.
            ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, ids, 1);
            GLES20.glDeleteTextures(1, ids, 0);
            return rgbaToI420(rgba, width, height);
        });
    }

    static JavaI420Buffer rgbaToI420(ByteBuffer rgba, int width, int height) {
        // Chroma planes are half size rounded up: width 5 gives chromaWidth 3.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        ByteBuffer u = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        ByteBuffer v = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        // Absolute gets and puts leave every buffer position at 0.
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = (row * width + col) * 4;
                int r = rgba.get(p) & 0xff, g = rgba.get(p + 1) & 0xff, b = rgba.get(p + 2) & 0xff;
                // Black (0,0,0) gives (128>>8)+16 = 16; white (255,255,255) gives
                // ((220*255+128)>>8)+16 = 235.
                y.put(row * width + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                // Chroma takes the top-left pixel of each 2x2 block, not an average; with odd
                // sizes the last column still gets its own sample, e.g. width 5 writes col 4 to
                // chroma index 2.
                if (row % 2 == 0 && col % 2 == 0) {
                    int c = (row / 2) * chromaWidth + col / 2;
                    // For grey with r=g=b the weights in u and in v each sum to 0, so both come
                    // out (128>>8)+128 = 128.
                    u.put(c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    v.put(c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        return JavaI420Buffer.wrap(width, height, y, width, u, chromaWidth, v, chromaWidth, null);
    }

    private void tryDeliverTextureFrame() {
        // Any one of these leaves the frame pending; each caller that changes one of these
        // conditions calls this again, except that without EGL no frame is ever delivered.
        if (isQuitting || eglBase == null || !hasPendingTexture || isTextureInUse || listener == null) {
            return;
        }
        // Marked in use before calling out, so a frame arriving during the listener waits for
        // returnTextureFrame.
        isTextureInUse = true;
        hasPendingTexture = false;
        if (eglBase != null) {
            // The helper's context is made current again before latching, in case another context
            // was made current on this thread meanwhile.
            eglBase.makeCurrent();
        }
        // Latches the newest image into the OES texture; images queued before it and never latched
        // are skipped.
        surfaceTexture.updateTexImage();
        // A new matrix array each frame, since the listener may keep the one it got.
        float[] transformMatrix = new float[16];
        surfaceTexture.getTransformMatrix(transformMatrix);
        listener.onTextureFrame(oesTextureId, transformMatrix, surfaceTexture.getTimestamp());
    }

    /**
     * Frees the texture, the SurfaceTexture and the thread, once any texture in use is returned.
     */
    public void dispose() {
        invoke(handler, () -> {
            // Once set, tryDeliverTextureFrame delivers nothing more, and a returned frame
            // triggers release instead.
            isQuitting = true;
            if (!isTextureInUse) {
                release();
            }
            return null;
        });
    }

    /**
     * Runs on the helper's thread with its context current; drawer programs and the OES texture
     * are freed before the context goes away, and quitting the looper ends the thread so nothing
     * posted afterwards runs.
     */
    private void release() {
        if (drawer != null) {
            drawer.release();
        }
        if (eglBase != null) {
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            eglBase.release();
        }
        surfaceTexture.release();
        handler.getLooper().quit();
    }
}
