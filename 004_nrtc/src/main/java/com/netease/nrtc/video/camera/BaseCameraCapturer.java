/*
 * Defines the abstract base that camera capturers extend: subclasses implement start, which
 * receives the context, a SurfaceTextureHelper, a CapturerCallback and a StateListener, plus
 * metering and focus area setters. The callback interfaces carry open, first-frame, close, stop
 * and error events, and the StateListener carries capture-state changes and errors.
 */
package com.netease.nrtc.video.camera;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.CameraCapturer;
import com.netease.nrtc.video.camera.focus.Camera1Helper;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

public abstract class BaseCameraCapturer extends CameraCapturer {
    /**
     * Set to false by the only constructor and never reassigned, so every capturer built here
     * reports false.
     */
    protected final boolean mirrored;
    protected CapturerCallback callback;
    protected Context context;
    protected SurfaceTextureHelper surfaceHelper;
    protected StateListener stateListener;

    public BaseCameraCapturer() {
        mirrored = false;
    }

    public abstract void start(Context context, boolean enable, SurfaceTextureHelper surfaceTextureHelper, CapturerCallback callback, StateListener callback2);

    public abstract void setMeteringArea(int x, int y, int size);

    public abstract void setFocusArea(int x, int y, int size);

    /**
     * No-op by default; subclasses override it when stopping must block until the camera is
     * released.
     */
    public void awaitStop() throws InterruptedException {

    }

    public interface CapturerCallback {
        void onOpened(String cameraName);

        void onFirstFrame();

        void onClosed(String cameraName);

        void onStopped();

        void onError(String message);
    }

    public interface Observer {
    }

    public interface StateListener {
        void onStateChanged(boolean isCapture);

        void onError(String message);
    }

    /**
     * Returns whatever Camera1Helper.isFrontCamera reports for the parsed numeric id; a
     * non-numeric id such as "abc" throws while parsing and yields false after logging.
     */
    public static boolean isCameraIdValid(String id) {
        try {
            return Camera1Helper.isFrontCamera(Integer.parseInt(id));
        } catch (Exception e) {
            Trace.e("CameraVideoCapturer", "unknown camera");
            return false;
        }
    }
}
