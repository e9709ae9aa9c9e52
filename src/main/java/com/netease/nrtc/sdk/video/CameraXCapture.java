/*
 * Wraps one Camera1 or Camera2 capturer behind a single camera capturer and replaces it when it
 * reports trouble. Public calls go straight to the current delegate, while the delegate's result
 * callback drives recovery. A failure schedules a switch on the main-thread handler, and the
 * switch stops the old delegate, builds and initializes a new one, then restarts capture after a
 * delay with the last known size and rate. Two atomic flags gate this sequence, so initialize must
 * come before startCapture, and a start timeout reports an error if no success arrives in time.
 */
package com.netease.nrtc.sdk.video;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.camera.Camera1Capturer;
import com.netease.nrtc.video.camera.Camera2Capturer;
import com.netease.nrtc.video.capture.BaseCameraCapturer;
import com.netease.nrtc.video.capture.CaptureFormat;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class CameraXCapture extends BaseCameraCapturer {
    private static final String TAG = "CameraXCapture";

    /**
     * Current delegate; switchCameraType replaces it and leaves it null for a moment, so every
     * forwarding method checks for null first.
     */
    private CameraVideoCapturer mCameraVideoCapturer;
    private Context             mApplicationContext;
    private IVideoCapturer.Type mCurrentCaptureType;
    /**
     * Target type read by switchCameraTypeRunnable when it runs; each failure branch sets it just
     * before posting that runnable.
     */
    private IVideoCapturer.Type mSwitchCaptureType;
    private boolean             mCaptureToTexture;
    /**
     * Last format read from the delegate; switchCameraType uses it to carry width, height and
     * frame rate over to the replacement.
     */
    private CaptureFormat mCaptureConfig;

    /**
     * Requested size and rate, kept so startNewCameraTypeRunnable can restart a replacement
     * delegate with them.
     */
    private int     mWidth;
    private int     mHeight;
    private int     mFrameRate;
    /**
     * Bound to the main looper, so the timeout, switch and restart runnables all run on the main
     * thread.
     */
    private Handler uiHandler;

    private final int OPEN_CAMERA_TIMEOUT           = 4000;
    private final int OPEN_CAMERA_DELAY             = 500;
    private final int SWITCH_CAMERA_DELAY           = 1000;
    private final int MAX_OPEN_CAMERA_ATTEMPTS      = 1;
    /**
     * Retry budget for the current camera type; with a limit of 1, each type gets one retry before
     * the fallback in onFailure.
     */
    private       int mOpenAttemptsRemaining;

    /**
     * Set by initialize through getAndSet and cleared on failure, switch and stop; startCapture
     * throws while it is false.
     */
    private final AtomicBoolean                  mIsInitialized    = new AtomicBoolean();
    /**
     * Set when capture starts and again in onDone; while true, startCapture only logs and returns.
     */
    private final AtomicBoolean                  mIsCameraRunning  = new AtomicBoolean();
    private       SurfaceTextureHelper           mSurfaceTextureHelper;
    private IVideoCapturer.VideoCapturerObserver mCapturerObserver;

    /**
     * Result callback that initialize registers with each delegate implementing
     * CaptureResultListener; it is the only path into the recovery logic.
     */
    CaptureCallback mCreateCaptureCB = new CaptureCallback() {
        @Override
        public void onDone() {
            Trace.logInfo(TAG, "createCapture:  " + mCurrentCaptureType + " Done ! isTexture: " + mCaptureToTexture);
            mIsCameraRunning.set(true);
            // Success cancels the start timeout and any pending restart so neither fires against a
            // camera that is already running.
            uiHandler.removeCallbacks(openCameraTimeoutRunnable);
            uiHandler.removeCallbacks(startNewCameraTypeRunnable);
        }

        @Override
        public void onFailure(CaptureError type, String what) {
            Trace.logInfo(TAG, "onFailure type: " + type + " , " + what);
            // Both flags are cleared so the initialize call inside the coming switch is not
            // rejected as a duplicate.
            mIsInitialized.set(false);
            mIsCameraRunning.set(false);
            uiHandler.removeCallbacks(openCameraTimeoutRunnable);
            uiHandler.removeCallbacks(startNewCameraTypeRunnable);
            switch (type) {
                case ERROR:
                case FREEZE:
                    // retry the current type first, then fall back from Camera2 to Camera1
                    if (mOpenAttemptsRemaining > 0) {
                        mOpenAttemptsRemaining--;
                        mSwitchCaptureType = mCurrentCaptureType;
                        uiHandler.postDelayed(switchCameraTypeRunnable, OPEN_CAMERA_DELAY);
                    } else {
                        if (mCurrentCaptureType == IVideoCapturer.Type.CAMERA2) {
                            mSwitchCaptureType = IVideoCapturer.Type.CAMERA1;
                            uiHandler.postDelayed(switchCameraTypeRunnable, OPEN_CAMERA_DELAY);
                            mOpenAttemptsRemaining = MAX_OPEN_CAMERA_ATTEMPTS;
                        } else {
                            mIsInitialized.set(false);
                            mIsCameraRunning.set(false);
                            Trace.logError(TAG, "very bad luck, both Camera1 and Camera2 are failed!!!");
                        }
                    }
                    break;
                case NO_CAMERA2:
                    // A missing Camera2 goes straight to Camera1 without using the retry budget.
                    mSwitchCaptureType = IVideoCapturer.Type.CAMERA1;
                    uiHandler.postDelayed(switchCameraTypeRunnable, OPEN_CAMERA_DELAY);
                    break;
                case LOW_PERFORMANCE:
                    // reopen the same camera type, capturing to texture
                    if (!mCaptureToTexture) {
                        mCaptureToTexture = true;
                        mSwitchCaptureType = mCurrentCaptureType;
                        uiHandler.postDelayed(switchCameraTypeRunnable, OPEN_CAMERA_DELAY);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final Runnable openCameraTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs OPEN_CAMERA_TIMEOUT ms after startCapture unless a callback or stopCapture
            // removed it; it only logs and notifies the events handler, without stopping or
            // switching cameras.
            Trace.logError(TAG, "Notice this device!!! It takes " + OPEN_CAMERA_TIMEOUT + " to open " + mCurrentCaptureType);
            if (mCameraEventsHandler != null) {
                mCameraEventsHandler.onCameraError("Camera failed to start within timeout !!!");
            }
        }
    };

    private final Runnable switchCameraTypeRunnable = new Runnable() {
        @Override
        public void run() {
            // Fields are read when the runnable runs, not when it is posted, so the latest target
            // and texture choice apply.
            switchCameraType(mCurrentCaptureType, mSwitchCaptureType, mCaptureToTexture);
        }
    };

    private final Runnable startNewCameraTypeRunnable = new Runnable() {
        @Override
        public void run() {
            // Restarts with the saved size and rate; startCapture accepts this because the switch
            // cleared the running flag and re-initialized.
            startCapture(mWidth, mHeight, mFrameRate);
        }
    };

    /**
     * Picks Camera2 whenever isCamera2Support allows it, otherwise Camera1.
     */
    public CameraXCapture(boolean defaultFrontCamera, boolean captureToTexture) {
        super(defaultFrontCamera, captureToTexture);

        if (isCamera2Support()) {
            mCameraVideoCapturer = new Camera2Capturer(defaultFrontCamera, captureToTexture);
            mCurrentCaptureType = mCameraVideoCapturer.getType();
            mCaptureToTexture = captureToTexture;
        } else {
            mCameraVideoCapturer = new Camera1Capturer(defaultFrontCamera, captureToTexture);
            mCurrentCaptureType = mCameraVideoCapturer.getType();
            mCaptureToTexture = captureToTexture;
        }
        mOpenAttemptsRemaining = MAX_OPEN_CAMERA_ATTEMPTS;
        // The handler uses the main looper whichever thread constructs the object.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public CameraXCapture(boolean defaultFrontCamera, IVideoCapturer.Type type, boolean captureToTexture) {
        super(defaultFrontCamera, captureToTexture);

        // Camera2 is used only when it is both requested and supported; any other case, including
        // CAMERA2 on an unsupported device, gets Camera1.
        if (isCamera2Support() && type == IVideoCapturer.Type.CAMERA2) {
            mCameraVideoCapturer = new Camera2Capturer(defaultFrontCamera, captureToTexture);
            mCurrentCaptureType = mCameraVideoCapturer.getType();
            mCaptureToTexture = captureToTexture;
        } else {
            mCameraVideoCapturer = new Camera1Capturer(defaultFrontCamera, captureToTexture);
            mCurrentCaptureType = mCameraVideoCapturer.getType();
            mCaptureToTexture = captureToTexture;
        }
        mOpenAttemptsRemaining = MAX_OPEN_CAMERA_ATTEMPTS;
        uiHandler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void initialize(final Context applicationContext,
                           final SurfaceTextureHelper surfaceTextureHelper,
                           final IVideoCapturer.VideoCapturerObserver capturerObserver) {
        Trace.logInfo(TAG, "initialize  start");
        // Checked before the flag, so a null context leaves the object uninitialized.
        if (applicationContext == null) {
            throw new RuntimeException("applicationContext is null.");
        }

        // getAndSet makes a second call a no-op until a failure, switch or stop clears the flag.
        if (mIsInitialized.getAndSet(true)) {
            Trace.logWarn(TAG, "duplicate initialize");
            return;
        }

        // Saved so switchCameraType can re-run initialize with the same arguments for a new
        // delegate.
        mApplicationContext = applicationContext;
        mSurfaceTextureHelper = surfaceTextureHelper;
        mCapturerObserver = capturerObserver;

        if (mCameraVideoCapturer != null) {
            mCameraVideoCapturer.initialize(applicationContext, surfaceTextureHelper, capturerObserver);
            if (mCameraVideoCapturer instanceof CaptureResultListener) {
                if (mCreateCaptureCB != null) {
                    ((CaptureResultListener) mCameraVideoCapturer).onResult(mCreateCaptureCB);
                }
            }

            if (mCameraVideoCapturer instanceof BaseCameraCapturer) {
                // The events and switch handlers held by the base class are forwarded only when at
                // least one of them is set.
                if (mCameraEventsHandler != null || mCameraSwitchHandler != null) {
                    ((BaseCameraCapturer) mCameraVideoCapturer).registerEventsHandler(mCameraEventsHandler, mCameraSwitchHandler);
                }
            }
        }

        Trace.logInfo(TAG, "initialize  end");
    }

    /**
     * The steps run in a set order: read the config, stop and drop the old delegate, clear the
     * flags, build and initialize the new one, then post the delayed restart.
     */
    private void switchCameraType(IVideoCapturer.Type fromType, IVideoCapturer.Type toType, boolean isCaptureToTexture) {
        Trace.logInfo(TAG, "switch fromType:  " + fromType + " toType: " + toType);
        if (mCameraVideoCapturer != null) {
            try {
                // The config is read before stopping, while the old delegate still holds its
                // format.
                mCaptureConfig = (CaptureFormat) mCameraVideoCapturer.getCurrentConfig();
                mCameraVideoCapturer.stopCapture();
                mCameraVideoCapturer = null;
                // Clearing the flag lets the initialize call below proceed instead of returning as
                // a duplicate.
                mIsInitialized.set(false);
                mIsCameraRunning.set(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mCaptureConfig != null) {
            mWidth = mCaptureConfig.width;
            mHeight = mCaptureConfig.height;
            // The range maximum is divided by 1000, so a maximum of 30000 restarts at 30 fps; if
            // no config was available, the values from the last startCapture or
            // changeCaptureFormat are kept.
            mFrameRate = mCaptureConfig.fpsRange.max / 1000;
        }

        switch (toType) {
            case CAMERA1:
                // Built with mCaptureToTexture, which the LOW_PERFORMANCE branch has already
                // updated before posting the switch.
                mCameraVideoCapturer = new Camera1Capturer(mDefaultFrontCamera, mCaptureToTexture);
                break;
            case CAMERA2:
                mCameraVideoCapturer = new Camera2Capturer(mDefaultFrontCamera, mCaptureToTexture);
                break;
            default:
                mCameraVideoCapturer = new Camera1Capturer(mDefaultFrontCamera, mCaptureToTexture);
                break;
        }
        initialize(mApplicationContext, mSurfaceTextureHelper, mCapturerObserver);

        // Removing first leaves at most one pending restart, even when switches follow each other
        // closely.
        uiHandler.removeCallbacks(startNewCameraTypeRunnable);
        uiHandler.postDelayed(startNewCameraTypeRunnable, SWITCH_CAMERA_DELAY);
        // Updated after initialize, so later failure reports count against the new type when
        // choosing a retry or fallback.
        mCurrentCaptureType = toType;
        mCaptureToTexture = isCaptureToTexture;
    }

    @Override
    public Object getCurrentConfig() {
        if (mCameraVideoCapturer != null) {
            // Refreshed from the delegate when one exists; otherwise the last cached format is
            // returned, which may be null.
            mCaptureConfig = (CaptureFormat) mCameraVideoCapturer.getCurrentConfig();
        }

        return mCaptureConfig;
    }

    @Override
    public void startCapture(final int width, final int height, final int framerate) {
        Trace.logInfo(TAG, "startCapture start");
        if (!mIsInitialized.get()) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }

        if (mIsCameraRunning.getAndSet(true)) {
            Trace.logWarn(TAG, "Camera has already been started,pls stop camera before start camera again");
            return;
        }

        // The timeout is posted before the delegate starts and is cancelled by onDone, onFailure
        // or stopCapture.
        uiHandler.postDelayed(openCameraTimeoutRunnable, OPEN_CAMERA_TIMEOUT);
        mWidth = width;
        mHeight = height;
        mFrameRate = framerate;
        if (mCameraVideoCapturer != null) {
            mCameraVideoCapturer.startCapture(width, height, framerate);
            // Cached so a later switch can carry the negotiated format to the replacement.
            mCaptureConfig = (CaptureFormat) mCameraVideoCapturer.getCurrentConfig();
        }

        Trace.logInfo(TAG, "startCapture end");
    }

    @Override
    public void stopCapture() throws InterruptedException {
        // Cancels the pending timeout, switch and restart so none fires after the stop.
        uiHandler.removeCallbacks(openCameraTimeoutRunnable);
        uiHandler.removeCallbacks(switchCameraTypeRunnable);
        uiHandler.removeCallbacks(startNewCameraTypeRunnable);
        if (mCameraVideoCapturer != null) {
            mCameraVideoCapturer.stopCapture();
        }
        // Both flags are cleared, so initialize must be called again before the next startCapture.
        mIsInitialized.set(false);
        mIsCameraRunning.set(false);
    }

    @Override
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        // Stored so that a later switch restart can fall back to these values when the delegate
        // reports no config.
        mWidth = width;
        mHeight = height;
        mFrameRate = framerate;
        if (mCameraVideoCapturer != null) {
            mCameraVideoCapturer.changeCaptureFormat(width, height, framerate);
        }
    }

    @Override
    public void dispose() {
        if (mCameraVideoCapturer != null) {
            mCameraVideoCapturer.dispose();
        }
    }

    @Override
    public IVideoCapturer.Type getType() {
        // Returns null when no delegate exists, as happens briefly during a switch.
        if (mCameraVideoCapturer != null) {
            return mCameraVideoCapturer.getType();
        }
        return null;
    }

    @Override
    public void setZoom(int factor) {
        if (mCameraVideoCapturer != null) {
            mCameraVideoCapturer.setZoom(factor);
        }
    }

    @Override
    public int getCurrentZoom() {
        // The zoom, flash and switch methods below return -1 when no delegate exists.
        if (mCameraVideoCapturer != null) {
            return mCameraVideoCapturer.getCurrentZoom();
        }
        return -1;
    }

    @Override
    public int getMaxZoom() {
        if (mCameraVideoCapturer != null) {
            return mCameraVideoCapturer.getMaxZoom();
        }
        return -1;
    }

    @Override
    public int setFlash(boolean enabled) {
        if (mCameraVideoCapturer != null) {
            return mCameraVideoCapturer.setFlash(enabled);
        }
        return -1;
    }

    @Override
    public int switchCamera() {
        if (mCameraVideoCapturer != null) {
            return mCameraVideoCapturer.switchCamera();
        }
        return -1;
    }

    @Override
    public boolean hasMultipleCameras() {
        if (mCameraVideoCapturer != null) {
            return mCameraVideoCapturer.hasMultipleCameras();
        }
        return false;
    }

    @Override
    public void setMeteringAreas(float x, float y) {
        if (mCameraVideoCapturer != null) {
            mCameraVideoCapturer.setMeteringAreas(x, y);
        }
    }

    @Override
    public void setFocusAreas(float x, float y) {
        if (mCameraVideoCapturer != null) {
            mCameraVideoCapturer.setFocusAreas(x, y);
        }
    }

    @Override
    public String getName() {
        if (mCameraVideoCapturer != null) {
            // The suffix shows the capture mode, for example a texture-backed delegate reports its
            // name plus "_TEX".
            return mCameraVideoCapturer.getName() + (mCaptureToTexture ? "_TEX" : "_BUF");
        }
        return null;
    }

    // Camera2 needs API 21 and must not be switched off by configuration
    private boolean isCamera2Support() {
        // When the key is present, Camera2 needs the stored value to be false and API level 21 or
        // higher; otherwise only the API level decides.
        if (ConfigStore.contains(ConfigKey.DISABLE_CAMERA2)) {
            return !ConfigStore.getBoolean(ConfigKey.DISABLE_CAMERA2, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        } else {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

}
