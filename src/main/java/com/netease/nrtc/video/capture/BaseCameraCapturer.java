/*
 * Abstract base that camera capturers build on. It holds two final flags fixed at construction,
 * and the listener fields that subclasses report camera events and switch results through. It also
 * defines the error kinds and the callback interfaces used for capture results and rectangles. A
 * static helper maps Android image-format constants to integer codes.
 */
package com.netease.nrtc.video.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

public abstract class BaseCameraCapturer extends CameraVideoCapturer {

    public enum CaptureError {
        //base error
        ERROR, FREEZE, NO_CAMERA2, LOW_PERFORMANCE, DISCONNECTED
    }

    protected Context mApplicationContext;
    protected final boolean mIsCapturingToTexture;
    protected SurfaceTextureHelper mSurfaceTextureHelper;
    protected CameraEventsListener mCameraEventsHandler;
    protected CameraSwitchListener mCameraSwitchHandler;
    protected final boolean mDefaultFrontCamera;

    /**
     * Sets both listeners together, so a call that passes null for one of them clears that one.
     */
    public void registerEventsHandler(CameraEventsListener handler, CameraSwitchListener cameraSwitchListener){
        this.mCameraEventsHandler = handler;
        this.mCameraSwitchHandler = cameraSwitchListener;
    }

    public interface CaptureResultListener{
        void onResult(CaptureCallback callback);
    }

    public interface CaptureCallback{
        void onFailure(CaptureError error, String description);
        void onDone();
    }

    public interface RectCallback{
        void onRect(Rect rect);
    }

    public interface CameraEventsListener{
        /**
         * Callback invoked on a camera error.
         * @param error Error message.
         */
        void onCameraError(String error);

        /**
         * Callback invoked when camera freeze
         * @param freezeType Freeze description.
         */
        void onCameraFreezed(String freezeType);

        /**
         * Callback invoked when camera opening.
         * @param cameraName Name of camera being opened.
         */
        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        /**
         * Callback invoked when camera closed.
         */
        void onCameraClosed();
    }

    public interface CameraSwitchListener{
        void onCameraSwitchDone(boolean isFacingFront);

        void onCameraSwitchError(String msg);
    }

    /**
     * Whether the default camera faces front and whether frames go to a texture are final, so a
     * capturer cannot change them after construction.
     */
    public BaseCameraCapturer(boolean defaultFront, boolean isCapturingToTexture){
        mIsCapturingToTexture = isCapturingToTexture;
        mDefaultFrontCamera = defaultFront;
    }

    /**
     * Nothing is released at this level, so subclasses that hold camera resources must free them
     * in their own override.
     */
    @Override
    public void dispose() {

    }

    /**
     * Only YUV_420_888, NV21 and YUY2 get a nonzero code. Every other Android format returns 0.
     */
    protected static int androidVideoFormatToCommonVideoFormat(int androidVideoFormat){
        switch (androidVideoFormat){
            case ImageFormat.YUV_420_888:
                return 35;
            case ImageFormat.NV21:
                return 13;
            case ImageFormat.YUY2:
                return 9;
            default:
                return 0;
        }
    }
}
