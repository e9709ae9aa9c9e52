/*
 * Per-frame capture metadata, pooled and reference-counted. obtain takes a context from a shared
 * pool with one use already held, and each later beginUse must be matched by one endUse. The
 * context is built around a ReleaseTask, which resets every field and hands the context back to
 * the pool. Camera facing, the rotation setters and the flip flags feed derived getters (combined,
 * display, correction and mirror rotations, single or double flip). The stages read those getters,
 * and the filter stage writes the frame rotation, the flip request and an optional mirror frame
 * back for later stages.
 */
package com.netease.nrtc.video.process;

import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.engine.impl.RefCountDelegate;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.codecpolicy.VideoFormat;

import java.util.concurrent.atomic.AtomicInteger;

public class FrameContext {
    /**
     * Numbers each newly created context, starting at 1.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger();
    /**
     * Shared by all contexts; create below supplies new instances for it.
     */
    private static FramePool pool = new FramePool(2);

    /**
     * Returned with one use held, so the caller owes exactly one endUse.
     */
    public static FrameContext obtain() {
        FrameContext ctx = (FrameContext) pool.acquire();
        ctx.beginUse();
        return ctx;
    }

    private static class FramePool extends ObjectPool {
        FramePool(int size) {
            super(size);
        }

        @Override
        public FrameContext create() {
            return new FrameContext(instanceCounter.incrementAndGet());
        }
    }

    private final int serialNumber;

    private boolean frontCamera;
    private int deviceRotation;
    private int sensorRotation;
    private int screenRotation;
    private int deviceOffset;

    private boolean flippedHorizontally;
    private boolean flippedVertically;

    private int renderRotation;
    private int extraRotation;

    private boolean flipRequested;

    private boolean filterEnabled;
    private boolean mirrorEnabled;

    private int pixelFormat;

    private int frameRotation;

    private VideoFrame mirrorFrame;

    private final RefCountDelegate taskQueue;

    private VideoFormat targetSize;

    private FrameContext(int serialNumber) {
        this.serialNumber = serialNumber;
        // returns this context to the pool once the last user has released it
        taskQueue = new RefCountDelegate(new ReleaseTask(this), false);
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    public void setDeviceRotation(int degree) {
        deviceRotation = degree;
    }

    public int getDeviceRotation() {
        return deviceRotation;
    }

    public int getFrameRotation() {
        return this.frameRotation;
    }

    public void setFrameRotation(int degree) {
        this.frameRotation = degree;
    }

    /**
     * Undoes the combined rotation: combined 270 gives 90, and combined 0 gives 360 % 360 = 0.
     */
    public int getInverseRotation() {
        return ((360 - getCombinedRotation()) % 360);
    }

    public int getScreenRotation() {
        return screenRotation;
    }

    public void setScreenRotation(int degree) {
        screenRotation = degree;
    }

    public int getSensorRotation() {
        return sensorRotation;
    }

    public void setSensorRotation(int sensorRotation) {
        this.sensorRotation = sensorRotation;
    }

    public int getDeviceOffset() {
        return deviceOffset;
    }

    public void setDeviceOffset(int deviceOffset) {
        this.deviceOffset = deviceOffset;
    }

    /**
     * Sensor 270 plus offset 180 gives 450 % 360 = 90; the inputs are expected to be non-negative.
     */
    public int getCombinedRotation() {
        return (getSensorRotation() + getDeviceOffset()) % 360;
    }

    /**
     * The front camera subtracts the offset and the back camera adds it. With screen 90 and offset
     * 90, the front camera gives (90 + 360 - 90) % 360 = 0 and the back camera gives 180. Adding
     * 360 keeps the front result non-negative for offsets up to 360.
     */
    public int getDisplayRotation() {
        if (isFrontCamera()) {
            return (getScreenRotation() + 360 - getDeviceOffset()) % 360;
        }
        return (getScreenRotation() + getDeviceOffset()) % 360;
    }

    /**
     * Flip flags only count for the front camera; a back camera reports false whatever was set.
     */
    public boolean isFlippedHorizontally() {
        return isFrontCamera() && flippedHorizontally;
    }

    public void setFlippedHorizontally(boolean flippedHorizontally) {
        this.flippedHorizontally = flippedHorizontally;
    }

    public boolean isFlippedVertically() {
        return isFrontCamera() && flippedVertically;
    }

    public void setFlippedVertically(boolean flippedVertically) {
        this.flippedVertically = flippedVertically;
    }

    public boolean isFullyFlipped() {
        return isFlippedHorizontally() && isFlippedVertically();
    }

    /**
     * True when exactly one of the two flips is active.
     */
    public boolean hasSingleFlip() {
        return isFlippedHorizontally() != isFlippedVertically();
    }

    public void setFlipRequested(boolean flipRequested) {
        this.flipRequested = flipRequested;
    }

    /**
     * Both mirror checks need a single flip and a filter that asked for a flip; the needsFlip pair
     * below covers the same single flip when no flip was requested, so for one axis at most one of
     * each pair holds.
     */
    public boolean needsMirrorHorizontal() {
        return isFlippedHorizontally() && hasSingleFlip() && flipRequested;
    }

    public boolean needsMirrorVertical() {
        return isFlippedVertically() && hasSingleFlip() && flipRequested;
    }

    /**
     * Only display rotations of 90 or 270 get a correction: 90 when both flips are on, otherwise
     * 270. For example, a back camera with screen 0 and offset 90 has display 90 and correction
     * 270, which PreprocessStage sums to 0.
     */
    public int getRotationCorrection() {
        int correction = 0;
        if (isFullyFlipped()) {
            if (getDisplayRotation() == 90 || getDisplayRotation() == 270) {
                correction = 90;
            }
        } else {
            if (getDisplayRotation() == 90 || getDisplayRotation() == 270) {
                correction = 270;
            }
        }
        return correction;
    }

    public void setRenderRotation(int degree) {
        renderRotation = degree;
    }

    public int getRenderRotation() {
        return renderRotation;
    }

    public VideoFormat getTargetSize() {
        return targetSize;
    }

    public void setTargetSize(VideoFormat targetSize) {
        this.targetSize = targetSize;
    }

    public int getExtraRotation() {
        return extraRotation;
    }

    public void setExtraRotation(int extraRotation) {
        this.extraRotation = extraRotation;
    }

    /**
     * Extra 90 with offset 180 gives 270 % 360 = 270, then 360 - 270 = 90; zero for both inputs
     * gives 0 after the outer modulo.
     */
    public int getMirrorCorrection() {
        return (360 - ((getExtraRotation() + deviceOffset) % 360)) % 360;
    }

    /**
     * Chosen when a single flip is active but the filter did not request a flip; this is the
     * complement of needsMirrorHorizontal.
     */
    public boolean needsFlipHorizontal() {
        return isFlippedHorizontally() && hasSingleFlip() && !flipRequested;
    }

    public boolean needsFlipVertical() {
        return isFlippedVertically() && hasSingleFlip() && !flipRequested;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    public void setMirrorEnabled(boolean mirrorEnabled) {
        this.mirrorEnabled = mirrorEnabled;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public boolean isMirrorEnabled() {
        return mirrorEnabled;
    }

    public void setPixelFormat(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public int getPixelFormat() {
        return pixelFormat;
    }

    /**
     * The context owns the mirror frame: the previous one is released before it is replaced, and
     * passing null just drops it.
     */
    public void setMirrorFrame(VideoFrame mirrorFrame) {
        if (this.mirrorFrame != null) {
            this.mirrorFrame.release();
        }
        this.mirrorFrame = mirrorFrame;
    }

    public VideoFrame getMirrorFrame() {
        return mirrorFrame;
    }

    /**
     * The mirror frame is released first, so a pooled context never keeps a frame alive. Every
     * other mutable field returns to its default, so a reused context carries nothing from the
     * previous frame; only the serial number and the delegate survive.
     */
    private void reset() {
        setMirrorFrame(null);

        frontCamera = false;
        deviceRotation = 0;
        sensorRotation = 0;
        screenRotation = 0;
        deviceOffset = 0;

        flippedHorizontally = false;
        flippedVertically = false;

        renderRotation = 0;
        extraRotation = 0;

        flipRequested = false;

        filterEnabled = false;
        mirrorEnabled = false;

        pixelFormat = 0;

        frameRotation = 0;

        targetSize = null;
    }

    /**
     * Each call must be paired with one endUse, or the context is never recycled.
     */
    public void beginUse() {
        taskQueue.retain();
    }

    public void endUse() {
        taskQueue.release();
    }

    /**
     * Reached through ReleaseTask; the context must not be touched afterwards, since the pool may
     * hand it out again.
     */
    final void recycle() {
        reset();
        pool.release(this);
    }
}
