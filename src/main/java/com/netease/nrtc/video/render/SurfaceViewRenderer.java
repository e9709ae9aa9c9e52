/*
 * Displays video frames on a SurfaceView by passing each frame to an EglRenderer that draws into
 * the view's surface. renderFrame records the rotated frame size under layoutLock. When that size
 * changes, it posts surface resizing and a layout pass to the UI thread, where onMeasure and
 * onLayout size the view and give the EglRenderer the layout aspect ratio. SurfaceHolder callbacks
 * create and release the EGL surface, and init resets cached frame state before starting the
 * EglRenderer with this view as its fps listener. A separate sessionLock guards the session id,
 * which is also handed to the EglRenderer as its tag.
 */
package com.netease.nrtc.video.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.nrtc.base.HandlerUtils.ThreadUtils;
import com.netease.nrtc.base.Trace;

import java.util.concurrent.CountDownLatch;

/**
 * 基于{@link android.view.SurfaceView}视频渲染类。支持视频帧镜像、裁剪及旋转处理。
 */
public class SurfaceViewRenderer extends SurfaceView
        implements SurfaceHolder.Callback, EglRenderer.RendererListener, VideoRenderer {
    private static final String TAG = "SurfaceViewRenderer";
    private final EglRenderer eglRenderer;
    private final Object layoutLock = new Object();
    /**
     * Rotated frame width and height plus rotation, as last seen by renderFrame; all start at 0
     * and are compared with each new frame. They are volatile so the unlocked first check in
     * updateFrameDimensionsAndReportEvents reads current values.
     */
    @GuardedBy("layoutLock")
    private volatile int rotatedFrameWidth;
    @GuardedBy("layoutLock")
    private volatile int rotatedFrameHeight;
    @GuardedBy("layoutLock")
    private volatile int frameRotation;
    /**
     * Set by the first rendered frame after init so onFirstFrameRendered fires on that frame.
     */
    private volatile boolean isFirstFrameRendered;
    /**
     * When true, updateSurfaceSize pins the surface buffer to a size derived from the frame; when
     * false the buffer follows the view layout.
     */
    private boolean enableFixedSize;
    /**
     * Last size passed to setFixedSize, or 0x0 when the buffer follows the layout; used to skip
     * repeated setFixedSize calls with the same size.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * 0 means not attached to any session.
     */
    @GuardedBy("sessionLock")
    private long sessionId = 0L;
    private final Object sessionLock = new Object();
    private RendererEvents rendererEvents;
    private final RenderCommon.VideoLayoutMeasure videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();

    public SurfaceViewRenderer(Context context) {
        super(context);
        this.eglRenderer = new EglRenderer();
        this.getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.eglRenderer = new EglRenderer();
        this.getHolder().addCallback(this);
    }

    @TargetApi(21)
    public SurfaceViewRenderer(Context context, AttributeSet attrs, int defStyle, int rid) {
        super(context, attrs, defStyle, rid);
        this.eglRenderer = new EglRenderer();
        this.getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.eglRenderer = new EglRenderer();
        this.getHolder().addCallback(this);
    }

    @Override
    public void init(EglBase.Context sharedContext, RendererEvents rendererEvents) {
        this.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN_565, new GlDrawer());
    }

    @Override
    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererEvents rendererEvents) {
        this.init(sharedContext, rendererEvents, configAttributes, new GlDrawer());
    }

    /**
     * Zeroing the cached size makes the first frame with nonzero dimensions count as a change, so
     * the resolution callback and a layout pass follow it.
     */
    public void init(EglBase.Context sharedContext, RendererEvents rendererEvents, int[] configAttributes, GlDrawer drawer) {
        this.rendererEvents = rendererEvents;
        synchronized (this.layoutLock) {
            this.rotatedFrameWidth = 0;
            this.rotatedFrameHeight = 0;
            this.frameRotation = 0;
        }

        this.isFirstFrameRendered = false;
        this.eglRenderer.init(sharedContext, configAttributes, drawer, this);
    }

    /**
     * Runs on the thread that calls renderFrame, before the frame is drawn.
     */
    private void updateFrameDimensionsAndReportEvents(VideoFrame frame) {
        if (!this.isFirstFrameRendered) {
            this.isFirstFrameRendered = true;
            Trace.i(TAG, this.getAttachedSession(), "Reporting first rendered frame.");
            if (this.rendererEvents != null) {
                this.rendererEvents.onFirstFrameRendered();
            }
        }
        // The unlocked check keeps the common no-change path free of locking; the second check
        // under layoutLock lets one caller report a given change and update the cache.
        if (this.frameDimensionChanged(frame)) {
            synchronized (this.layoutLock) {
                if (this.frameDimensionChanged(frame)) {
                    Trace.d(TAG, this.getAttachedSession(), "Reporting frame resolution changed to " + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() + " with rotation " + frame.getRotation());
                    if (this.rendererEvents != null) {
                        this.rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
                    }
                    this.rotatedFrameWidth = frame.getRotatedWidth();
                    this.rotatedFrameHeight = frame.getRotatedHeight();
                    this.frameRotation = frame.getRotation();
                    // setFixedSize and requestLayout are UI work, so they are posted to the UI
                    // thread instead of running on the calling thread.
                    this.post(() -> {
                        this.updateSurfaceSize();
                        this.requestLayout();
                    });
                }
            }
        }

    }

    private boolean frameDimensionChanged(VideoFrame frame) {
        return this.rotatedFrameWidth != frame.getRotatedWidth() || this.rotatedFrameHeight != frame.getRotatedHeight() || this.frameRotation != frame.getRotation();
    }

    /**
     * Crops the frame to the view's aspect ratio, then caps it at the view size. Example: view
     * 1080x1920 (ratio 0.5625) and frame 1280x720 (ratio 1.78). The frame is wider, so drawn width
     * is 720*0.5625 = 405 and height is 720; min with the view gives 405x720 for setFixedSize.
     */
    private void updateSurfaceSize() {
        synchronized (this.layoutLock) {
            // Any zero dimension or a disabled scaler falls back to layout sizing, which also
            // keeps the ratio divisions away from a zero height.
            if (this.enableFixedSize && this.rotatedFrameWidth != 0 && this.rotatedFrameHeight != 0 && this.getWidth() != 0 && this.getHeight() != 0) {
                float layoutAspectRatio = (float) this.getWidth() / (float) this.getHeight();
                float frameAspectRatio = (float) this.rotatedFrameWidth / (float) this.rotatedFrameHeight;
                int drawnFrameWidth;
                int drawnFrameHeight;
                if (frameAspectRatio > layoutAspectRatio) {
                    drawnFrameWidth = (int) ((float) this.rotatedFrameHeight * layoutAspectRatio);
                    drawnFrameHeight = this.rotatedFrameHeight;
                } else {
                    drawnFrameWidth = this.rotatedFrameWidth;
                    drawnFrameHeight = (int) ((float) this.rotatedFrameWidth / layoutAspectRatio);
                }

                int width = Math.min(this.getWidth(), drawnFrameWidth);
                int height = Math.min(this.getHeight(), drawnFrameHeight);
                Trace.d(TAG, this.getAttachedSession(), "updateSurfaceSize. Layout size: " + this.getWidth() + "x" + this.getHeight() + ", frame size: " + this.rotatedFrameWidth + "x" + this.rotatedFrameHeight + ", requested surface size: " + width + "x" + height + ", old surface size: " + this.surfaceWidth + "x" + this.surfaceHeight);
                if (width != this.surfaceWidth || height != this.surfaceHeight) {
                    this.surfaceWidth = width;
                    this.surfaceHeight = height;
                    this.getHolder().setFixedSize(width, height);
                }
            } else {
                // Clearing the cached size makes the next fixed-size pass call setFixedSize even
                // if it computes the previous size.
                this.surfaceWidth = this.surfaceHeight = 0;
                this.getHolder().setSizeFromLayout();
            }

        }
    }

    @Override
    public void setEnableHardwareScaler(boolean enabled) {
        synchronized (this.layoutLock) {
            this.enableFixedSize = enabled;
        }

        // Applied at once so toggling takes effect without waiting for a new frame or layout pass.
        this.updateSurfaceSize();
    }

    @Override
    public void setMirror(boolean mirror) {
        this.eglRenderer.setMirror(mirror);
    }

    /**
     * Takes effect at the next measure pass; refreshLayout can request one.
     */
    @Override
    public void setScalingType(RenderCommon.ScalingType scalingType) {
        synchronized (this.layoutLock) {
            this.videoLayoutMeasure.setScalingType(scalingType);
        }
    }

    @Override
    public void setScalingType(RenderCommon.ScalingType scalingTypeMatchOrientation, RenderCommon.ScalingType scalingTypeMismatchOrientation) {
        synchronized (this.layoutLock) {
            this.videoLayoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation);
        }
    }

    @Override
    public void refreshLayout() {
        // post works from any thread and runs requestLayout on the UI thread.
        this.post(this::requestLayout);
    }

    /**
     * Size comes from the scaling type, the parent's measure specs and the rotated frame size,
     * read together under layoutLock so a concurrent frame update cannot mix old and new values.
     */
    protected void onMeasure(int widthSpec, int heightSpec) {
        ThreadUtils.checkIsOnUiThread();
        Point size;
        synchronized (this.layoutLock) {
            size = this.videoLayoutMeasure.measure(widthSpec, heightSpec, this.rotatedFrameWidth, this.rotatedFrameHeight);
        }
        this.setMeasuredDimension(size.x, size.y);
        Trace.d(TAG, this.getAttachedSession(), "onMeasure(). New size: " + size.x + "x" + size.y);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnUiThread();
        // The EglRenderer draws using this ratio, and updateSurfaceSize runs again because the
        // fixed buffer size depends on the view size.
        float layoutAspectRatio = (float) (right - left) / (float) (bottom - top);
        this.eglRenderer.setLayoutAspectRatio(layoutAspectRatio);
        this.updateSurfaceSize();
    }

    public void surfaceCreated(final SurfaceHolder holder) {
        Trace.i(TAG, this.getAttachedSession(), "surfaceCreated ");
        ThreadUtils.checkIsOnUiThread();
        this.eglRenderer.createEglSurface(holder.getSurface());
        // A new surface starts at its default size, so forgetting the previous fixed size forces
        // updateSurfaceSize to apply it again.
        synchronized (this.layoutLock) {
            this.surfaceHeight = 0;
            this.surfaceWidth = 0;
        }
        this.updateSurfaceSize();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ThreadUtils.checkIsOnUiThread();
        Trace.i(TAG, this.getAttachedSession(), "surfaceChanged: format: " + format + " size: " + width + "x" + height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        ThreadUtils.checkIsOnUiThread();
        CountDownLatch completionLatch = new CountDownLatch(1);
        // Android treats the surface as invalid once this callback returns, so the UI thread waits
        // up to 500 ms for the EglRenderer to release its EGL surface.
        this.eglRenderer.releaseEglSurface(completionLatch::countDown);
        ThreadUtils.awaitUninterruptibly(completionLatch, 500L);
        Trace.i(TAG, this.getAttachedSession(), "surfaceDestroyed ");
    }

    @Override
    public void renderFrame(VideoFrame frame) {
        this.updateFrameDimensionsAndReportEvents(frame);
        this.eglRenderer.renderFrame(frame);
    }

    @Override
    public final boolean initialize() {
        return true;
    }

    @Override
    public final boolean attachToSession(final long session) {
        synchronized (this.sessionLock) {
            if (this.sessionId != 0L) {
                return session == this.sessionId;
            } else {
                this.sessionId = session;
                this.eglRenderer.setTagId(this.sessionId);
                return this.sessionId != 0L;
            }
        }
    }

    @Override
    public final boolean isAttachedToSession() {
        synchronized (this.sessionLock) {
            return this.sessionId != 0L;
        }
    }

    @Override
    public final void detachFromSession() {
        synchronized (this.sessionLock) {
            this.sessionId = 0L;
            this.eglRenderer.setTagId(this.sessionId);
        }
    }

    @Override
    public final long getAttachedSession() {
        long attachedSession;
        synchronized (this.sessionLock) {
            attachedSession = this.sessionId;
        }
        return attachedSession;
    }

    @Override
    public final boolean isExternalRender() {
        return false;
    }

    @Override
    public boolean snapshot(final ISnapshooter snapshooter) {
        this.eglRenderer.addFrameListener((bitmap) -> {
            snapshooter.onSnapshotData(bitmap != null, bitmap);
        }, 1.0F);
        return true;
    }

    @Override
    public void release() {
        this.eglRenderer.release();
        this.detachFromSession();
    }

    public void clearImage() {
        this.eglRenderer.clearImage();
    }

    @Override
    public void onReportedFps(float fps) {
        if (this.rendererEvents != null) {
            this.rendererEvents.onRenderFps((int) fps);
        }
    }

    /**
     * Listener handling belongs to the EglRenderer; these methods forward to it unchanged.
     */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale, GlDrawer drawerParam) {
        this.eglRenderer.addFrameListener(listener, scale, drawerParam);
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        this.eglRenderer.addFrameListener(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        this.eglRenderer.removeFrameListener(listener);
    }
}
