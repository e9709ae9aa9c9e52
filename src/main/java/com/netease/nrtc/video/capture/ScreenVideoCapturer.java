/*
 * Captures the screen through MediaProjection into a VirtualDisplay, whose Surface wraps the
 * SurfaceTextureHelper's texture. Each texture update becomes a VideoFrame that is handed to the
 * observer. initialize validates its arguments once and gets the projection manager. startCapture
 * orients the size, obtains the projection from the permission result, creates the display and
 * starts listening. changeCaptureFormat recomputes the size and rebuilds the display, and
 * stopCapture tears everything down. The public methods are synchronized, and teardown and rebuild
 * run on the helper's handler thread.
 */
package com.netease.nrtc.video.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.render.RenderCommon;

/**
 * Captures the screen content as texture through MediaProjection.
 */

@TargetApi(21)
public class ScreenVideoCapturer extends IVideoCapturer {

    private static final String TAG = "ScreenVideoCapturer";
    /**
     * Every virtual display is created with this fixed density.
     */
    private static int VIRTUAL_DISPLAY_DPI = 400;

    /**
     * Result data from the screen-capture permission request. It is passed with RESULT_OK to
     * getMediaProjection on each startCapture.
     */
    private final Intent mMediaProjectionPermissionResultData;
    private final MediaProjection.Callback mMediaProjectionCallback;

    private Context mApplicationContext;
    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private Surface mSurface;
    private boolean mInitialized = false;

    private VideoCapturerObserver mObserver;
    private SurfaceTextureHelper mSurfaceTextureHelper;

    /**
     * Output size after matching the request to the screen's orientation. It is read by
     * createVirtualDisplay and by every frame the listener wraps.
     */
    private int mWidth;
    private int mHeight;

    private byte[] tempBuffer = null;

    public ScreenVideoCapturer(
            Intent mediaProjectionPermissionResultData,
            MediaProjection.Callback mediaProjectionCallback) {
        this.mMediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mMediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public synchronized void initialize(Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, VideoCapturerObserver capturerObserver) {
        Trace.logInfo(TAG, "initialize...");
        // A repeated call only warns. Because dispose clears mInitialized, a later initialize runs
        // in full again.
        if (mInitialized) {
            Trace.logWarn(TAG, "duplicate initialize");
            return;
        }

        // The checks run in order, and the observer is stored before the helper and context are
        // checked. A later failure therefore leaves the observer set while mInitialized stays
        // false.
        if (capturerObserver == null) {
            throw new RuntimeException("capturerObserver not set.");
        }
        this.mObserver = capturerObserver;

        if (surfaceTextureHelper == null) {
            throw new RuntimeException("surfaceTextureHelper not set.");
        }

        if (applicationContext == null) {
            throw new RuntimeException("applicationContext not set.");
        }
        this.mSurfaceTextureHelper = surfaceTextureHelper;
        this.mApplicationContext = applicationContext;

        mMediaProjectionManager = (MediaProjectionManager) applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mInitialized = true;
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mApplicationContext.getSystemService(
                Context.WINDOW_SERVICE);
        // getRealMetrics gives the full physical display size, not the area left after system
        // decorations.
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    @Override
    public synchronized void startCapture(final int width, final int height, final int fps) {
        Trace.logInfo(TAG, "startCapture:" + width + "x" + height + "@" + fps);

        if (!mInitialized) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }

        DisplayMetrics displayMetrics = getDisplayMetrics();
        // A square screen counts as vertical, while a square request does not.
        final boolean isVertical = displayMetrics.heightPixels >= displayMetrics.widthPixels;
        final boolean capVertical = height > width;

        // Swaps the requested sides when their orientation differs from the screen's. Example: a
        // 1080x1920 screen with a 1280x720 request gives mWidth 720 and mHeight 1280.
        if (isVertical == capVertical) {
            mWidth = width;
            mHeight = height;
        } else {
            mWidth = height;
            mHeight = width;
        }

        mMediaProjection = mMediaProjectionManager.getMediaProjection(
                Activity.RESULT_OK,
                mMediaProjectionPermissionResultData);

        // Let MediaProjection callback use the SurfaceTextureHelper thread.
        mMediaProjection.registerCallback(mMediaProjectionCallback, mSurfaceTextureHelper.getHandler());

        createVirtualDisplay();

        // The observer is told capture started before the frame listener is installed.
        mObserver.onCapturerStarted(true);
        // Each texture update is wrapped at the current mWidth x mHeight, so size changes apply
        // from the next frame. Frames carry rotation 0 and an elapsedRealtime timestamp in
        // milliseconds. They are reported at a fixed 30 fps whatever fps was requested, and each
        // frame is released once the observer returns.
        mSurfaceTextureHelper.startListening((texture, matrix, timestamp) -> {
            VideoFrame.TextureBuffer textureBuffer = mSurfaceTextureHelper.createTextureBuffer(mWidth, mHeight, RenderCommon.toAndroidMatrix(matrix));
            VideoFrame videoFrame = new VideoFrame(textureBuffer, 0, SystemClock.elapsedRealtime());
            if (mObserver != null) {
                mObserver.onFrameCaptured(videoFrame, 30, false);
            }
            videoFrame.release();
        });
    }

    private void createVirtualDisplay() {
        // The texture size is set before the Surface is made, so the display renders into buffers
        // of the new size.
        mSurfaceTextureHelper.setTextureSize(mWidth, mHeight);
        mSurface = new Surface(mSurfaceTextureHelper.getSurfaceTexture());
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("NRTC_ScreenCapture",
                mWidth,
                mHeight,
                VIRTUAL_DISPLAY_DPI,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                mSurface,
                new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        super.onPaused();
                        Trace.logDebug(TAG, "VirtualDisplay.Callback->onPaused");
                    }

                    @Override
                    public void onResumed() {
                        super.onResumed();
                        Trace.logDebug(TAG, "VirtualDisplay.Callback->onResumed");
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        Trace.logDebug(TAG, "VirtualDisplay.Callback->onStopped");
                    }
                },
                null);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        Trace.logInfo(TAG, "stopCapture");
        if (!mInitialized) {
            Trace.logWarn(TAG, "stopCapture ignored!");
            return;
        }

        // Teardown runs on the helper's thread. Listening stops first so no frame arrives during
        // release, then the observer is notified, then the display, surface and projection are
        // released in that order. mInitialized stays true, so startCapture can be called again.
        HandlerUtils.BackgroundExecutor.execute(mSurfaceTextureHelper.getHandler(), () -> {
            mSurfaceTextureHelper.stopListening();
            if (mObserver != null) {
                mObserver.onCapturerStopped();
            }
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            if (mMediaProjection != null) {
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        });
    }

    @Override
    public synchronized void changeCaptureFormat(final int width, final int height,final int fps) {
        Trace.logInfo(TAG, "changeCaptureFormat:" + width + "x" + height + "@" + fps);
        if (!mInitialized) {
            Trace.logWarn(TAG, "changeCaptureFormat ignored!");
        }

        DisplayMetrics disp = getDisplayMetrics();
        boolean isVertical = disp.heightPixels >= disp.widthPixels;
        boolean capVertical = height > width;

        if (isVertical == capVertical) {
            mWidth = width;
            mHeight = height;
        } else {
            mWidth = height;
            mHeight = width;
        }
        // Before capture has started this only stores the size, and startCapture later recomputes
        // it from its own arguments.
        if (mVirtualDisplay == null) {
            return;
        }

        HandlerUtils.BackgroundExecutor.execute(mSurfaceTextureHelper.getHandler(), () -> {
            // Recreate the virtual display on the SurfaceTextureHelper thread.
            if (mVirtualDisplay == null) {
                return;
            }
            // The old display and surface are released, then createVirtualDisplay builds new ones
            // at the new size from the same projection.
            mVirtualDisplay.release();
            mSurface.release();
            createVirtualDisplay();
        });
    }

    @Override
    public synchronized void dispose() {
        Trace.logInfo(TAG, "dispose");
        mInitialized = false;
    }

    @Override
    public Type getType() {
        return Type.SCREEN_CAST;
    }
}
