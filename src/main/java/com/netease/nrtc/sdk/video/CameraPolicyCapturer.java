/*
 * Exposes camera capture through the BaseCameraCapturer interface and passes each call on to a
 * CameraXCapture that is created only when capture first starts. initialize() just stores the
 * context, texture helper and observer. startCapture() uses VideoCodecPolicy to pick the camera
 * type for the requested size and frame rate, then sets up the new capture with those stored
 * values. While no capture exists, each call returns a fixed default or does nothing. Listener
 * wrappers stay registered with the capture, so callers can swap or clear listeners at any time.
 */
package com.netease.nrtc.sdk.video;

import android.content.Context;

import com.netease.nrtc.video.capture.BaseCameraCapturer;
import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

public class CameraPolicyCapturer extends BaseCameraCapturer {
    private final String TAG = "CameraPolicyCapturer";
    /**
     * Created once and handed to each CameraXCapture made here, so registerEventsHandler() can
     * change the real listeners without touching the capture.
     */
    private final WrappedCameraEventsHandler mWrappedCameraEventsHandler = new WrappedCameraEventsHandler();
    private final WrappedCameraSwitchHandler mWrappedSwitchHandler = new WrappedCameraSwitchHandler();
    /**
     * Null until the first startCapture(), and set back to null by dispose().
     */
    private CameraXCapture cameraXCapture;
    private IVideoCapturer.VideoCapturerObserver capturerObserver;
    private SurfaceTextureHelper surfaceTextureHelper;
    private Context applicationContext;

    public CameraPolicyCapturer(boolean front) {
        super(front, false);
    }

    @Override
    public void initialize(Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
                           IVideoCapturer.VideoCapturerObserver capturerObserver) {
        this.applicationContext = applicationContext;
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
        // Does nothing on the first call, because the capture does not exist yet; after that the
        // capture is set up inside startCapture().
        initCameraX();
    }

    @Override
    public Object getCurrentConfig() {
        if (cameraXCapture == null) {
            return null;
        }
        return cameraXCapture.getCurrentConfig();
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (cameraXCapture == null) {
            // Decided once, when the capture is created; later size or frame-rate changes do not
            // re-run this policy.
            boolean capTexture = VideoCodecPolicy.isCapTexture(width, height, framerate);

            // When the policy returns true the capture uses CAMERA2 with texture output, otherwise
            // CAMERA1 without it.
            cameraXCapture = new CameraXCapture(mDefaultFrontCamera,
                    capTexture ? IVideoCapturer.Type.CAMERA2 : IVideoCapturer.Type.CAMERA1, capTexture);
            // Passes the values stored by initialize(), or null for any that were never set.
            initCameraX();
        }
        cameraXCapture.startCapture(width, height, framerate);
    }

    private void initCameraX() {
        if (cameraXCapture == null) {
            return;
        }
        // Handlers are registered before initialize() so the wrappers are in place before the
        // capture runs.
        cameraXCapture.registerEventsHandler(mWrappedCameraEventsHandler, mWrappedSwitchHandler);
        cameraXCapture.initialize(applicationContext, surfaceTextureHelper, capturerObserver);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (cameraXCapture == null) {
            return;
        }
        cameraXCapture.stopCapture();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        if (cameraXCapture == null) {
            return;
        }
        cameraXCapture.changeCaptureFormat(width, height, framerate);
    }

    @Override
    public void dispose() {
        if (cameraXCapture == null) {
            return;
        }
        cameraXCapture.dispose();
        // Clearing the reference makes the next startCapture() build a new capture and apply the
        // policy again for its size and frame rate.
        cameraXCapture = null;
    }

    @Override
    public IVideoCapturer.Type getType() {
        if (cameraXCapture == null) {
            // Reports CAMERA1 before any capture exists, even though startCapture() may later
            // choose CAMERA2.
            return IVideoCapturer.Type.CAMERA1;
        }
        return cameraXCapture.getType();
    }

    @Override
    public String getName() {
        if (cameraXCapture == null) {
            return "AUTO";
        }
        return cameraXCapture.getName();
    }

    @Override
    public void setZoom(int factor) {
        if (cameraXCapture == null) {
            return;
        }
        cameraXCapture.setZoom(factor);
    }

    @Override
    public int getCurrentZoom() {
        if (cameraXCapture == null) {
            // With no capture, zoom, flash and switch calls return 0 and the boolean queries
            // return false.
            return 0;
        }
        return cameraXCapture.getCurrentZoom();
    }

    @Override
    public int getMaxZoom() {
        if (cameraXCapture == null) {
            return 0;
        }
        return cameraXCapture.getMaxZoom();
    }

    @Override
    public int setFlash(boolean flashModOn) {
        if (cameraXCapture == null) {
            return 0;
        }
        return cameraXCapture.setFlash(flashModOn);
    }

    @Override
    public int switchCamera() {
        if (cameraXCapture == null) {
            return 0;
        }
        return cameraXCapture.switchCamera();
    }

    @Override
    public boolean hasMultipleCameras() {
        if (cameraXCapture == null) {
            return false;
        }
        return cameraXCapture.hasMultipleCameras();
    }

    @Override
    public void setMeteringAreas(float x, float y) {
        if (cameraXCapture == null) {
            return;
        }
        cameraXCapture.setMeteringAreas(x, y);
    }

    @Override
    public void setFocusAreas(float x, float y) {
        if (cameraXCapture == null) {
            return;
        }
        cameraXCapture.setFocusAreas(x, y);
    }

    @Override
    public final void registerEventsHandler(CameraEventsListener handler, CameraSwitchListener switchListener) {
        // Only replaces the wrapper cores; the wrappers stay attached to the capture, and passing
        // null silences that kind of event.
        mWrappedCameraEventsHandler.setCore(handler);
        mWrappedSwitchHandler.setCore(switchListener);
    }

    private static class WrappedCameraSwitchHandler implements CameraSwitchListener {
        private CameraSwitchListener core;

        public void setCore(CameraSwitchListener core) {
            this.core = core;
        }

        @Override
        public void onCameraSwitchDone(boolean front) {
            // Events that arrive while no listener is set are dropped.
            if (core == null) {
                return;
            }
            core.onCameraSwitchDone(front);
        }

        @Override
        public void onCameraSwitchError(String error) {
            if (core == null) {
                return;
            }
            core.onCameraSwitchError(error);
        }
    }

    private static class WrappedCameraEventsHandler implements CameraEventsListener {
        private CameraEventsListener core;

        public void setCore(CameraEventsListener core) {
            this.core = core;
        }

        @Override
        public void onCameraError(String reason) {
            if (core == null) {
                return;
            }
            core.onCameraError(reason);
        }

        @Override
        public void onCameraFreezed(String reason) {
            if (core == null) {
                return;
            }
            core.onCameraFreezed(reason);
        }

        @Override
        public void onCameraOpening(String name) {
            if (core == null) {
                return;
            }
            core.onCameraOpening(name);
        }

        @Override
        public void onFirstFrameAvailable() {
            if (core == null) {
                return;
            }
            core.onFirstFrameAvailable();
        }

        @Override
        public void onCameraClosed() {
            if (core == null) {
                return;
            }
            core.onCameraClosed();
        }
    }
}
