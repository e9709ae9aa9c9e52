/*
 * An Android TextureView that shows video frames by handing each one to an EglRenderer, which
 * draws into the view's SurfaceTexture. renderFrame records the rotated frame size under
 * layoutLock and reports first-frame and resolution changes to the RendererEvents listener. It
 * then passes the frame on and releases it. The stored size feeds onMeasure through
 * VideoLayoutMeasure, and onLayout sends the laid-out aspect ratio to the EglRenderer. Session ids
 * are kept under sessionLock, with attach allowed once until a detach.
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
import com.netease.nrtc.base.thread.HandlerPoster;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.nrtc.video.gl.GlRectDrawer;

import java.util.concurrent.CountDownLatch;

public class TextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener, VideoRendererCallbacks,
        EglRenderer.VideoSinkView {
    private static final String TAG = "TextureViewRenderer";
    /**
     * Zero means detached. A nonzero id stays fixed until detachFromSession resets it.
     */
    private long sessionId = 0;
    /**
     * Guards sessionId alone, so getAttachedSession can be called for logging while layoutLock is
     * held.
     */
    private final Object sessionLock = new Object();

    private RendererEvents rendererEvents;
    private final RenderCommon.VideoLayoutMeasure videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();
    private final EglRenderer eglRenderer;
    /**
     * Guards the frame size, rotation, first-frame flag and videoLayoutMeasure, which renderFrame
     * writes and onMeasure reads.
     */
    private final Object layoutLock = new Object();
    /**
     * Frame size with rotation applied. It is 0x0 after init, so the first frame always counts as
     * a resolution change.
     */
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    private int frameRotation;
    private boolean isFirstFrameRendered;

    public TextureViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        eglRenderer = new EglRenderer(this);
        setSurfaceTextureListener(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextureViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        eglRenderer = new EglRenderer(this);
        setSurfaceTextureListener(this);
    }

    public TextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        eglRenderer = new EglRenderer(this);
        setSurfaceTextureListener(this);
    }

    public TextureViewRenderer(Context context) {
        super(context);
        eglRenderer = new EglRenderer(this);
        setSurfaceTextureListener(this);
    }

    @Override
    public void init(final EglBase.Context eglContext, RendererEvents rendererEvents) {
        init(eglContext, rendererEvents, EglBase.DEFAULT_CONFIG_ATTRIBUTES, new GlRectDrawer());
    }

    /**
     * Clears the frame state so the next frame is reported as first and as a resolution change. It
     * then sets up the EglRenderer with the context, config attributes and drawer.
     */
    public void init(final EglBase.Context eglContext, RendererEvents rendererEvents, final int[] configAttributes,
                     final GlDrawer drawer) {
        this.rendererEvents = rendererEvents;
        synchronized (layoutLock) {
            rotatedFrameWidth = 0;
            rotatedFrameHeight = 0;
            frameRotation = 0;
            isFirstFrameRendered = false;
        }
        eglRenderer.init(eglContext, configAttributes, drawer);
    }

    /**
     * Fires the first-frame callback once per init. Fires the resolution callback when rotated
     * size or rotation changes, passing the unrotated buffer size and rotation. For example, a
     * 640x480 buffer at 90 degrees reports 640x480 and 90, and stores 480x640 for measuring.
     */
    private void updateFrameDimensionsAndReportEvents(final VideoFrame frame) {
        synchronized (layoutLock) {
            if (!isFirstFrameRendered) {
                isFirstFrameRendered = true;
                Trace.info(TAG, getAttachedSession(), "Reporting first rendered frame.");
                if (rendererEvents != null)
                    rendererEvents.onFirstFrameRendered();
            }

            if (rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight() ||
                    frameRotation != frame.getRotation()) {
                Trace.debug(TAG, getAttachedSession(), "Reporting frame resolution changed to " + frame.getBuffer().getWidth() + "x" +
                        frame.getBuffer().getHeight() + " with rotation " + frame.getRotation());
                if (rendererEvents != null)
                    rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
                rotatedFrameWidth = frame.getRotatedWidth();
                rotatedFrameHeight = frame.getRotatedHeight();
                frameRotation = frame.getRotation();
                // Only a re-measure is posted here. It runs on the UI thread outside layoutLock,
                // and there is no buffer-size step.
                post(this::requestLayout);
            }
        }
    }

    @Override
    public void setMirror(boolean mirror) {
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

    /**
     * not supported at this moment.
     */
    public void setEnableHardwareScaler(boolean enabled) {

    }

    @Override
    public void refreshLayout() {
        // Posted so the layout request runs on the view's UI thread whatever thread calls this.
        post(this::requestLayout);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Measures from the parent's specs and the current rotated frame size, reading the scaling
        // type under the same lock.
        HandlerPoster.checkIsOnValidThread();
        Point size;
        synchronized (layoutLock) {
            size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
        }
        setMeasuredDimension(size.x, size.y);
        Trace.debug(TAG, getAttachedSession(), "onMeasure(). New size: " + size.x + "x" + size.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        HandlerPoster.checkIsOnValidThread();
        // Gives the EglRenderer the laid-out width-to-height ratio, e.g. 1080x1920 gives 0.5625.
        eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        HandlerPoster.checkIsOnValidThread();
        // The SurfaceTexture goes to the EglRenderer as soon as it exists. The reported size is
        // only logged.
        eglRenderer.setSurfaceTexture(st);
        Trace.info(TAG, getAttachedSession(), "onSurfaceTextureAvailable:  size: " + width + "x" + height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        HandlerPoster.checkIsOnValidThread();
        // Size changes are only logged here. The aspect ratio the EglRenderer uses comes from
        // onLayout.
        Trace.info(TAG, getAttachedSession(), "onSurfaceTextureSizeChanged:  size: " + width + "x" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        HandlerPoster.checkIsOnValidThread();
        // Blocks this thread until the render thread runs a task that counts down the latch, so
        // the callback returns only after the render thread has reached that task.
        final CountDownLatch completionLatch = new CountDownLatch(1);
        eglRenderer.runOnRenderThread(completionLatch::countDown);
        HandlerPoster.waitFor(completionLatch);
        Trace.info(TAG, getAttachedSession(), "onSurfaceTextureDestroyed");

        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void renderFrame(VideoFrame frame) {
        // Layout state and events are updated before drawing. The frame is released right after it
        // is passed to the EglRenderer.
        updateFrameDimensionsAndReportEvents(frame);
        eglRenderer.renderFrame(frame);
        frame.release();
    }

    @Override
    public final boolean initialize() {
        return true;
    }

    @Override
    public final boolean attachToSession(long sessionId) {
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
     * Resets the id to 0 so a later attachToSession can take a new one.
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
    public void release() {
        // Releases the EglRenderer first, then clears the session id.
        eglRenderer.release();
        detachFromSession();
    }

    public void clearImage() {
        eglRenderer.clearImage();
    }

    @Override
    public void onReportedFps(float fps) {
        // Forwards the rate truncated to an int, so 29.97 becomes 29. Nothing happens when no
        // listener is set.
        if (rendererEvents != null)
            rendererEvents.onFrameRateReported((int) fps);
    }
}
