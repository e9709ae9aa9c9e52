/*
 * Shows video frames in a TextureView by handing each frame to an EglRenderer, which draws into an
 * EGL surface created when the view's SurfaceTexture becomes available and released when it is
 * destroyed. Each incoming frame is checked against the stored rotated width, height and rotation;
 * a change is stored under layoutLock, reported to the listener and followed by a
 * FrameSizeChangedTask posted to the view, while onMeasure sizes the view from those stored
 * values. A session id guarded by sessionLock is passed to the renderer and tags every log line.
 * init resets the stored frame state and sets up the renderer, so it belongs before the first
 * frame.
 */
package com.netease.nrtc.video.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.BackgroundExecutor;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.gl.DefaultGlDrawer;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;

import java.util.concurrent.CountDownLatch;

/**
 * Each instance owns exactly one EglRenderer, built in every constructor, and registers itself as
 * its own SurfaceTextureListener.
 */
public class TextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener, EglRenderer.FrameListener,
        VideoRenderer {

    private static final String TAG = "TextureViewRenderer";

    /**
     * Zero means not attached; attachToSession only replaces it while it is zero.
     */
    private long sessionId = 0l;
    private final Object sessionLock = new Object();

    private final EglRenderer eglRenderer;
    private RendererEvents rendererEvents;

    private final RenderCommon.VideoLayoutMeasure videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();

    // Dimensions of the last frame.
    private final Object layoutLock = new Object();
    /**
     * Written only inside layoutLock, but volatile so frameDimensionChanged can read them without
     * the lock as a quick first check.
     */
    private volatile int rotatedFrameWidth;
    private volatile int rotatedFrameHeight;
    private volatile int frameRotation;
    // First rendered frame.
    private volatile boolean isFirstFrameRendered;


    public TextureViewRenderer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The view is passed as the renderer's frame listener, which is how onReportedFps is
        // reached.
        eglRenderer = new EglRenderer(this);
        this.setSurfaceTextureListener(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextureViewRenderer(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        eglRenderer = new EglRenderer(this);
        this.setSurfaceTextureListener(this);
    }

    public TextureViewRenderer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        eglRenderer = new EglRenderer(this);
        this.setSurfaceTextureListener(this);
    }

    public TextureViewRenderer(final Context context) {
        super(context);
        eglRenderer = new EglRenderer(this);
        this.setSurfaceTextureListener(this);
    }

    @Override
    public void init(final EglBase.Context shardContext, final RendererEvents rendererEvents) {
        // Uses the default EGL config and a DefaultGlDrawer.
        init(shardContext, rendererEvents, EglBase.CONFIG_DEFAULT, new DefaultGlDrawer());
    }

    public void init(final EglBase.Context sharedContext, final int[] configAttributes,
                     RendererEvents rendererEvents) {
        init(sharedContext, rendererEvents, configAttributes, new DefaultGlDrawer());
    }

    public void init(final EglBase.Context sharedContext, RendererEvents rendererEvents, final int[] configAttributes,
                     GlDrawer drawer) {
        this.rendererEvents = rendererEvents;
        // Zeroing these means the first frame after init always counts as a resolution change,
        // since a real frame never matches 0x0 with rotation 0.
        synchronized (layoutLock) {
            rotatedFrameWidth = 0;
            rotatedFrameHeight = 0;
            frameRotation = 0;
        }
        isFirstFrameRendered = false;
        eglRenderer.init(sharedContext, configAttributes, drawer);
    }

    // Update frame dimensions and report any changes to |rendererEvents|.
    private void updateFrameDimensionsAndReportEvents(VideoFrame frame) {
        if (!isFirstFrameRendered) {
            isFirstFrameRendered = true;
            Trace.logInfo(TAG, getAttachedSession(), "Reporting first rendered frame.");
            if (rendererEvents != null) {
                rendererEvents.onFirstFrameRendered();
            }
        }
        // Double-checked: the unlocked test skips the lock for the common unchanged frame, and the
        // locked retest keeps two racing callers from reporting the same change twice.
        if (frameDimensionChanged(frame)) {
            synchronized (layoutLock) {
                if (frameDimensionChanged(frame)) {
                    // The listener gets the unrotated buffer size plus rotation while the fields
                    // keep the rotated size; a 640x480 buffer at rotation 90 is reported as
                    // 640x480, 90 and stored as 480x640.
                    Trace.logDebug(TAG, getAttachedSession(), "Reporting frame resolution changed to " + frame.getBuffer().getWidth()
                            + "x" + frame.getBuffer().getHeight() + " with rotation " + frame.getRotation());
                    if (rendererEvents != null) {
                        rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
                    }
                    rotatedFrameWidth = frame.getRotatedWidth();
                    rotatedFrameHeight = frame.getRotatedHeight();
                    frameRotation = frame.getRotation();
                    // Frames arrive off the UI thread, so the follow-up is posted to the view
                    // rather than run here.
                    post(new FrameSizeChangedTask(this));
                }
            }
        }
    }

    private boolean frameDimensionChanged(VideoFrame frame) {
        return rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
                || frameRotation != frame.getRotation();
    }

    @Override
    public void setMirror(final boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    @Override
    public void setScalingType(RenderCommon.ScalingType scalingType) {
        synchronized (layoutLock) {
            videoLayoutMeasure.setScalingType(scalingType);
        }
    }

    public void setScalingType(RenderCommon.ScalingType scalingTypeMatchOrientation,
                               RenderCommon.ScalingType scalingTypeMismatchOrientation) {
        synchronized (layoutLock) {
            videoLayoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation);
        }
    }

    public void setEnableHardwareScaler(boolean enabled) {
        // Only a stub.
    }

    @Override
    public void refreshLayout() {
        // Posted so the refresh runs on the view's own thread whatever thread calls this.
        post(new RefreshLayoutTask(this));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        BackgroundExecutor.checkIsOnMainThread();
        Point size;
        synchronized (layoutLock) {
            // Read under the lock so the width and height come from the same frame.
            size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
        }
        setMeasuredDimension(size.x, size.y);
        Trace.logDebug(TAG, getAttachedSession(), "onMeasure(). New size: " + size.x + "x" + size.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        BackgroundExecutor.checkIsOnMainThread();
        // The renderer gets the laid-out width over height, so a 1280 by 720 layout gives about
        // 1.78.
        eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        BackgroundExecutor.checkIsOnMainThread();
        // Drawing has nowhere to go until this surface exists.
        eglRenderer.createEglSurface(texture);
        Trace.logInfo(TAG, getAttachedSession(), "onSurfaceTextureAvailable:  size: " + width + "x" + height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        BackgroundExecutor.checkIsOnMainThread();
        Trace.logInfo(TAG, getAttachedSession(), "onSurfaceTextureSizeChanged:  size: " + width + "x" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        BackgroundExecutor.checkIsOnMainThread();
        // Blocks for at most 500 units of the helper's timeout until the renderer confirms
        // release, so the EGL surface is let go before true hands the SurfaceTexture back to the
        // system.
        final CountDownLatch completionLatch = new CountDownLatch(1);
        eglRenderer.releaseEglSurface(completionLatch::countDown);
        BackgroundExecutor.awaitUninterruptibly(completionLatch, 500);
        Trace.logInfo(TAG, getAttachedSession(), "onSurfaceTextureDestroyed");
        // return ture, so that system will be reponsible for recycling the SurfaceTexture
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }


    @Override
    public void renderFrame(final VideoFrame frame) {
        // Dimensions are updated first so the first-frame and resolution events go out before this
        // frame is drawn.
        updateFrameDimensionsAndReportEvents(frame);
        eglRenderer.renderFrame(frame);
    }

    @Override
    public final boolean initialize() {
        return true;
    }

    @Override
    public final boolean attachToSession(final long sessionId) {
        synchronized (sessionLock) {
            if (this.sessionId != 0) {
                return sessionId == this.sessionId;
            }
            this.sessionId = sessionId;
            eglRenderer.setSessionId(this.sessionId);
            return this.sessionId != 0;
        }
    }

    @Override
    public final boolean isAttachedToSession() {
        synchronized (sessionLock) {
            return sessionId != 0;
        }
    }

    /**
     * Resets to the unattached value and tells the renderer the same, so a later attachToSession
     * can succeed with a new id.
     */
    public final void detachFromSession() {
        synchronized (sessionLock) {
            sessionId = 0;
            eglRenderer.setSessionId(sessionId);
        }
    }

    @Override
    public final long getAttachedSession() {
        synchronized (sessionLock) {
            return sessionId;
        }
    }

    @Override
    public final boolean isExternalRender() {
        return false;
    }

    @Override
    public boolean snapshot(ISnapshooter snapshooter) {
        // Registers a listener at full scale; success is reported as whether a bitmap arrived,
        // while this method itself returns true at once whatever the outcome.
        eglRenderer.addFrameListener(bitmap -> snapshooter.onSnapshotData(bitmap != null, bitmap), 1.0f);
        return true;
    }

    @Override
    public void release() {
        // The renderer is released before detaching, so its teardown still carries the session id.
        eglRenderer.release();
        detachFromSession();
    }

    /**
     * Removes any currently rendered image.
     */
    public void clearImage() {
        eglRenderer.clearImage();
    }

    @Override
    public void onReportedFps(float fps) {
        // The rate is truncated, so 29.9 is reported as 29.
        if (rendererEvents != null) {
            rendererEvents.onFpsReported((int) fps);
        }
    }
}
