/*
 * Displays video frames on a TextureView through an EglRenderer that draws into the view's
 * SurfaceTexture. renderFrame records the rotated frame size under layoutLock. When that size
 * changes, it reports the change and posts a layout pass to the UI thread. onMeasure then sizes
 * the view from that frame size and the scaling type, and onLayout passes the resulting aspect
 * ratio to the EglRenderer. The surface buffer itself is not resized here. SurfaceTextureListener
 * callbacks create and release the EGL surface, and sessionLock guards the session id that also
 * tags the EglRenderer.
 */
package com.netease.nrtc.video.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.nrtc.base.HandlerUtils.ThreadUtils;
import com.netease.nrtc.base.Trace;

import java.util.concurrent.CountDownLatch;

/**
 * 基于{@link android.view.TextureView}视频渲染类。支持视频帧镜像、裁剪及旋转处理。
 */
public class TextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener, EglRenderer.RendererListener, VideoRenderer {
    private static final String TAG = "TextureViewRenderer";
    private final EglRenderer eglRenderer;
    private final Object layoutLock = new Object();
    /**
     * Rotated frame size and rotation from the last changed frame, starting at 0; volatile so the
     * unlocked check in updateFrameDimensionsAndReportEvents reads current values.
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
     * 0 means not attached to any session.
     */
    @GuardedBy("sessionLock")
    private long sessionId = 0L;
    private final Object sessionLock = new Object();
    private RendererEvents rendererEvents;
    private final RenderCommon.VideoLayoutMeasure videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();

    public TextureViewRenderer(Context context) {
        super(context);
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
    }

    public TextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
    }

    @TargetApi(21)
    public TextureViewRenderer(Context context, AttributeSet attrs, int defStyle, int rid) {
        super(context, attrs, defStyle, rid);
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
    }

    public TextureViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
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
     * Resetting the cached frame state makes the next frame with nonzero size report a resolution
     * change and trigger a layout pass.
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
     * Runs on the renderFrame caller's thread, before the frame reaches the EglRenderer.
     */
    private void updateFrameDimensionsAndReportEvents(VideoFrame frame) {
        if (!this.isFirstFrameRendered) {
            this.isFirstFrameRendered = true;
            Trace.i(TAG, this.getAttachedSession(), "Reporting first rendered frame.");
            if (this.rendererEvents != null) {
                this.rendererEvents.onFirstFrameRendered();
            }
        }

        // Unlocked check first so unchanged frames skip the lock; rechecked under layoutLock so
        // one caller reports and stores a given change.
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
                    // requestLayout is posted because it must run on the UI thread, where
                    // onMeasure checks that it runs.
                    this.post(this::requestLayout);
                }
            }
        }

    }

    /**
     * A change in any of the three values counts, so a rotation change alone triggers a new
     * layout.
     */
    private boolean frameDimensionChanged(VideoFrame frame) {
        return this.rotatedFrameWidth != frame.getRotatedWidth() || this.rotatedFrameHeight != frame.getRotatedHeight() || this.frameRotation != frame.getRotation();
    }

    @Override
    public void setMirror(boolean mirror) {
        this.eglRenderer.setMirror(mirror);
    }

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

    /**
     * Accepted for the VideoRenderer interface and ignored by this view.
     */
    @Override
    public void setEnableHardwareScaler(boolean enabled) {
    }

    @Override
    public void refreshLayout() {
        // post lets any thread request a new measure and layout pass on the UI thread.
        this.post(this::requestLayout);
    }

    /**
     * Reads the rotated frame size under layoutLock together with the scaling type, so a frame
     * update cannot change them halfway through a measure.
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
        // The EglRenderer uses the view's width-to-height ratio when drawing frames.
        float layoutAspectRatio = (float) (right - left) / (float) (bottom - top);
        this.eglRenderer.setLayoutAspectRatio(layoutAspectRatio);
    }

    public void onSurfaceTextureAvailable(SurfaceTexture tex, int width, int height) {
        ThreadUtils.checkIsOnUiThread();
        // The new SurfaceTexture becomes the EglRenderer's drawing target.
        this.eglRenderer.createEglSurface(tex);
        Trace.i(TAG, this.getAttachedSession(), "onSurfaceTextureAvailable:  size: " + width + "x" + height);
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture tex, int width, int height) {
        ThreadUtils.checkIsOnUiThread();
        Trace.i(TAG, this.getAttachedSession(), "onSurfaceTextureSizeChanged:  size: " + width + "x" + height);
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture tex) {
        ThreadUtils.checkIsOnUiThread();
        // The UI thread waits up to 500 ms for the EglRenderer to release its EGL surface before
        // this callback returns.
        CountDownLatch completionLatch = new CountDownLatch(1);
        this.eglRenderer.releaseEglSurface(completionLatch::countDown);
        ThreadUtils.awaitUninterruptibly(completionLatch, 500L);
        Trace.i(TAG, this.getAttachedSession(), "onSurfaceTextureDestroyed");
        // Returning true tells the TextureView to release the SurfaceTexture itself after this
        // returns.
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture updatedSurfaceTexture) {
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
        this.eglRenderer.addFrameListener((EglRenderer.FrameListener) (bitmap) -> {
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
}
