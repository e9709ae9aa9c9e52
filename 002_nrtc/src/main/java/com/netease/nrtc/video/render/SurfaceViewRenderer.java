/*
 * An Android SurfaceView that shows video frames by handing each one to an EglRenderer, which
 * draws onto the view's surface. Each frame goes through renderFrame. It first records the rotated
 * frame size under layoutLock and reports first-frame and resolution changes to the RendererEvents
 * listener, then passes the frame on and releases it. The recorded size drives onMeasure through
 * VideoLayoutMeasure. When the hardware scaler is on, it also sets a fixed surface buffer size,
 * chosen in updateSurfaceSize. The session id is tracked apart under sessionLock and copied into
 * the EglRenderer on every attach and detach.
 */
package com.netease.nrtc.video.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.HandlerPoster;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.nrtc.video.gl.GlRectDrawer;

import java.util.concurrent.CountDownLatch;

public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, VideoRendererCallbacks,
        EglRenderer.VideoSinkView {
    private static final String TAG = "SurfaceViewRenderer";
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
     * Guards the frame size, rotation, first-frame flag, scaler flag, surface size and
     * videoLayoutMeasure. renderFrame writes them, and the measure, layout and surface callbacks
     * read them.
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
    private boolean enableFixedSize;
    /**
     * Last size passed to setFixedSize. 0x0 means the surface buffer follows the layout size.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    public SurfaceViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        eglRenderer = new EglRenderer(this);
        getHolder().addCallback(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SurfaceViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        eglRenderer = new EglRenderer(this);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        eglRenderer = new EglRenderer(this);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context) {
        super(context);
        eglRenderer = new EglRenderer(this);
        getHolder().addCallback(this);
    }

    @Override
    public void init(final EglBase.Context eglContext, RendererEvents rendererEvents) {
        init(eglContext, rendererEvents, EglBase.DEFAULT_CONFIG_ATTRIBUTES, new GlRectDrawer());
    }

    /**
     * Resets the recorded frame state so the next frame is reported as both the first frame and a
     * resolution change. It then sets up the EglRenderer with the given EGL context, config
     * attributes and drawer.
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
     * The first-frame callback fires once per init. The resolution callback fires when the rotated
     * width, rotated height or rotation differs from the stored values. It receives the unrotated
     * buffer size plus the rotation: a 640x480 buffer at 90 degrees reports 640x480 and 90, while
     * 480x640 is stored for layout.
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
                // Fit the surface to the new frame size, then re-measure.
                post(() -> {
                    updateSurfaceSize();
                    requestLayout();
                });
            }
        }
    }

    /**
     * With the scaler on and both frame and view sizes known, it crops the frame to the view's
     * aspect ratio and caps each side at the view size. Example: view 1080x1920 (ratio 0.5625) and
     * frame 1280x720 (ratio 1.78); the frame is wider, so the result is 405x720, since 720*0.5625
     * = 405. A 640x480 frame in a 1920x1080 view gives 640x360. Otherwise it clears the stored
     * size and lets the buffer follow the layout.
     */
    private void updateSurfaceSize() {
        synchronized (layoutLock) {
            if (enableFixedSize && rotatedFrameWidth != 0 && this.rotatedFrameHeight != 0 && getWidth() != 0
                    && getHeight() != 0) {
                float layoutAspectRatio = (float) getWidth() / getHeight();
                float frameAspectRatio = (float) rotatedFrameWidth / this.rotatedFrameHeight;
                int drawnWidth;
                int drawnFrameHeight;
                if (frameAspectRatio > layoutAspectRatio) {
                    drawnWidth = (int) (this.rotatedFrameHeight * layoutAspectRatio);
                    drawnFrameHeight = this.rotatedFrameHeight;
                } else {
                    drawnWidth = rotatedFrameWidth;
                    drawnFrameHeight = (int) (rotatedFrameWidth / layoutAspectRatio);
                }

                int width = Math.min(getWidth(), drawnWidth);
                int height = Math.min(getHeight(), drawnFrameHeight);
                Trace.debug(TAG, getAttachedSession(), "updateSurfaceSize. Layout size: " + getWidth() + "x" + getHeight() +
                        ", frame size: " + rotatedFrameWidth + "x" + this.rotatedFrameHeight + ", requested surface size: " +
                        width + "x" + height + ", old surface size: " + surfaceWidth + "x" + surfaceHeight);
                // setFixedSize is called only when the computed size differs from the stored one,
                // so repeated passes with the same result make no call.
                if (width != surfaceWidth || height != surfaceHeight) {
                    surfaceWidth = width;
                    surfaceHeight = height;
                    getHolder().setFixedSize(surfaceWidth, surfaceHeight);
                }
            } else {
                surfaceWidth = this.surfaceHeight = 0;
                getHolder().setSizeFromLayout();
            }
        }
    }

    /**
     * Recomputes the surface size at once from the current view and frame sizes.
     */
    public void setEnableHardwareScaler(boolean enabled) {
        synchronized (layoutLock) {
            enableFixedSize = enabled;
        }
        updateSurfaceSize();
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
        // Gives the EglRenderer the laid-out width-to-height ratio, then refits the surface,
        // because the view size that updateSurfaceSize reads may have changed.
        eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
        updateSurfaceSize();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        HandlerPoster.checkIsOnValidThread();
        // Hands the new surface to the EglRenderer. It then forgets the old fixed size so
        // updateSurfaceSize applies one again to this surface.
        eglRenderer.setSurface(holder.getSurface());
        synchronized (layoutLock) {
            surfaceHeight = surfaceWidth = 0;
        }
        updateSurfaceSize();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        HandlerPoster.checkIsOnValidThread();
        Trace.info(TAG, getAttachedSession(), "surfaceChanged: format: " + format + " size: " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        HandlerPoster.checkIsOnValidThread();
        // Blocks this thread until the render thread runs a task that counts down the latch, so
        // the callback returns only after the render thread has reached that task.
        final CountDownLatch completionLatch = new CountDownLatch(1);
        eglRenderer.runOnRenderThread(completionLatch::countDown);
        HandlerPoster.waitFor(completionLatch);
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
