/*
 * Captures camera frames through Android's camera2 API and hands each one to a
 * VideoCapturerObserver. Frames arrive in one of two ways: as I420 copies from a YUV ImageReader,
 * or as OES textures from a SurfaceTextureHelper. startCapture picks a camera id by facing,
 * chooses the closest supported size and fps range, and opens the device. onOpened then builds a
 * record-template request and a capture session, and onConfigured applies the controls and starts
 * a repeating request. Device, session and request work runs on cameraHandler's thread, reached
 * through postToCameraThread, which refuses tasks unless started is set. The switching flag,
 * guarded by switchLock, drops frames while a switch reopens the device, and stopCapture waits up
 * to three seconds for teardown on the camera thread.
 */
package com.netease.nrtc.video.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.AndroidException;
import android.util.Range;
import android.view.Surface;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.VideoResolution;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoFrameHandler;
import com.netease.nrtc.video.capture.BaseCameraCapturer;
import com.netease.nrtc.video.capture.CapturerUtils;
import com.netease.nrtc.video.capture.CaptureFormat;
import com.netease.nrtc.video.channel.SenderManager;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.frame.NV21TextureBuffer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.render.RenderCommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also implements CaptureResultListener so that a caller can install capturerEvents, which
 * receives onDone when the device opens and onFailure on each error path.
 */
@SuppressLint("NewApi")
public class Camera2Capturer extends BaseCameraCapturer implements BaseCameraCapturer.CaptureResultListener {

    private static final String TAG = "Camera2Capturer";

    /**
     * Id of the camera in use. startCapture chooses it by facing, and switchToNextCamera rotates
     * it through cameraIds.
     */
    private String cameraId;

    private CameraManager cameraManager;
    /**
     * Characteristics of cameraId. It stays null until startCapture, which is why
     * changeCaptureFormat and setFlash check it before use.
     */
    private CameraCharacteristics characteristics;

    private CameraDevice cameraDevice;
    /**
     * Rebuilt for each session in createCaptureSession. The focus, metering, flash and zoom
     * setters modify it in place and resubmit it, so their settings add up until the next session.
     */
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession captureSession;

    /**
     * Created only when the SurfaceTextureHelper has no handler. ownThread records that case so
     * releaseCameraHandler quits only a thread this class started.
     */
    private HandlerThread handlerThread;
    private Handler cameraHandler;
    private boolean ownThread = false;

    /**
     * Exists only in buffer mode, with mIsCapturingToTexture false. It is closed and nulled on
     * every stop.
     */
    private ImageReader imageReader;
    private CameraStatistics cameraReporter;
    /**
     * The single output target of the session. In texture mode it wraps the helper's
     * SurfaceTexture; otherwise it is the ImageReader's surface.
     */
    private Surface surface;

    /**
     * The chosen size and fps range, which can differ from the request. Its fpsRange values are
     * scaled by fpsScale.
     */
    private CaptureFormat captureFormat;
    /**
     * The last requested width, height and rate, stored as given. changeCaptureFormat compares
     * against these to skip repeated requests.
     */
    private int formatWidth = 0;
    private int formatHeight = 0;
    private int formatFrameRate = 0;
    private IVideoCapturer.VideoCapturerObserver frameObserver;

    /**
     * Gates postToCameraThread. startCapture sets it, and releaseCameraHandler or a failed id
     * lookup clears it.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Set in onOpened and cleared in onDisconnected. changeCaptureFormat restarts the device only
     * while this is set.
     */
    private final AtomicBoolean cameraOpened = new AtomicBoolean();
    private final Object switchLock = new Object();
    private volatile boolean switching = false;

    /**
     * Opened lazily by dumpRawFrame and closed in stopCapture while EngineGlobals.inMeeting.
     */
    private FileChannel rawOutput = null;
    private VideoFrameHandler yuvDumper = null;

    /**
     * Divisor that turns captureFormat.fpsRange values into frames per second. For example, with
     * 1000 a stored range of 15000 to 30000 becomes 15 to 30.
     */
    private int fpsScale = 1000;
    /**
     * Sensor rotation in degrees, read from characteristics. It is attached to every outgoing
     * VideoFrame.
     */
    private int sensorOrientation;
    private boolean frontCamera = true;
    private boolean initialized = false;
    /**
     * Reset in openCamera, so onFirstFrameAvailable fires once per open, including after a restart
     * or a switch.
     */
    private boolean firstFrameReported = false;

    /**
     * Zoom ratios in percent, indexed by the zoom value given to setZoom. computeZoomRatios fills
     * it, or sets it to null when the max digital zoom is below 1.
     */
    private ArrayList<Float> zoomRatios;
    private Rect activeArraySize;
    /**
     * Highest valid index into zoomRatios, which is 99 once computeZoomRatios has run.
     */
    private int maxZoom;
    /**
     * Written on the camera thread only after the crop request is accepted, so a failed zoom
     * leaves the old value.
     */
    private int currentZoom;

    /**
     * Built lazily from the current characteristics and dropped on each stop. A switched camera
     * therefore gets a fresh transformer.
     */
    private CoordinateTransformer meteringHelper = null;

    private ArrayList<String> cameraIds;

    /**
     * Reads the hardware level of the given id. LIMITED, FULL, LEVEL_3 and EXTERNAL count as
     * supported; LEGACY and any other level do not. It returns false when cameraManager is null or
     * the lookup throws, and the local characteristics here shadow the field, leaving it
     * untouched.
     */
    public boolean isCamera2Supported(String cameraID) {
        if (cameraManager == null) {
            Trace.logError(TAG, "CameraManager is null");
            return false;
        }

        try {
            boolean isSupport = false;
            String cameraLevel = "";
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraID);
            switch (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)) {
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    isSupport = true;
                    cameraLevel = "LIMITED:" + "device represents the baseline feature set";
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    isSupport = true;
                    cameraLevel = "FULL:" + "device is capable of supporting advanced imaging applications.";
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    isSupport = false;
                    cameraLevel = "LEGACY:" + "device has very limited capabilities";
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    isSupport = true;
                    cameraLevel = "LEVEL_3:" + "device is capable of YUV reprocessing and RAW data capture," +
                            "in addition to FULL-Level";
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
                    isSupport = true;
                    cameraLevel = "EXTERNAL:" + "device identical to a LIMITED level device,which is backed by an external camera";
                    break;
                default:
                    isSupport = false;
                    cameraLevel = "Unknown";
                    break;
            }
            Trace.logInfo(TAG, "android sdk version:" + Build.VERSION.SDK_INT + " Camera2 support level:" + cameraLevel);
            return isSupport;
        } catch (AndroidException e) {
            Trace.logError(TAG, "Camera access exception: " + e);
            return false;
        }
    }

    /**
     * Only passes the facing and texture flags to the base class; no camera work happens until
     * initialize.
     */
    public Camera2Capturer(boolean defaultFrontCamera, boolean captureToTexture) {
        super(defaultFrontCamera, captureToTexture);
    }

    /**
     * Must run before startCapture. It stores the context, helper and observer and sets up
     * cameraHandler; a second call is ignored until stopCapture clears initialized.
     */
    @Override
    public void initialize(Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
                           IVideoCapturer.VideoCapturerObserver observer) {
        Trace.logInfo(TAG, "initialize start");
        if (initialized) {
            Trace.logWarn(TAG, "duplicate initialize");
            return;
        }
        this.mApplicationContext = applicationContext;
        this.cameraManager = (CameraManager) applicationContext.getSystemService(Context.CAMERA_SERVICE);
        this.mSurfaceTextureHelper = surfaceTextureHelper;
        this.frameObserver = observer;
        this.frontCamera = mDefaultFrontCamera;
        // Needs mSurfaceTextureHelper assigned just above, because the helper's handler is
        // preferred over a private thread.
        createCameraHandler();
        initialized = true;
        Trace.logInfo(TAG, "initialize end");
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        Trace.logInfo(TAG, "startCapture");

        if (initialized == false) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }

        // getAndSet makes a second start a no-op until releaseCameraHandler, or a failed camera
        // lookup below, clears started.
        if (started.getAndSet(true)) {
            Trace.logError(TAG, "Camera has already been started,pls stop camera before start camera again");
            return;
        }

        // A null list means no ids could be read. started is rolled back so that a later start can
        // try again.
        cameraIds = Camera2Helper.getCameraIds(cameraManager);
        if (cameraIds == null) {
            Trace.logError(TAG, "no Camera DeivceId got");
            started.set(false);
            if (capturerEvents != null) {
                capturerEvents.onFailure(CaptureError.ERROR, "no Camera DeivceId got");
            }
            return;
        }

        // Takes the first id whose facing matches the requested side. If none matches, the loop
        // ends on the last id and its characteristics, and frontCamera follows that id's facing.
        for (String id : cameraIds) {
            cameraId = id;
            try {
                this.characteristics = cameraManager.getCameraCharacteristics(cameraId);
            } catch (CameraAccessException | IllegalArgumentException e) {
                Trace.logError(TAG, "CameraManager getCameraCharacteristics exception " + e);
                started.set(false);
                if (capturerEvents != null) {
                    capturerEvents.onFailure(CaptureError.ERROR, "getCameraCharacteristics failed");
                }
                return;
            }
            Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (mDefaultFrontCamera) {
                if (cameraFacing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
                    frontCamera = true;
                    break;
                }
            } else {
                if (!cameraFacing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
                    frontCamera = false;
                    break;
                }
            }
        }

        // Recomputes facing from whatever characteristics the loop ended on. This also covers a
        // loop that found no match and stopped on the last id.
        frontCamera = Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT)
                .equals(characteristics.get(CameraCharacteristics.LENS_FACING));
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Fills captureFormat before the device opens, because createCaptureSession reads its size
        // and fps range.
        updateCaptureFormat(width, height, framerate);

        // Reports NO_CAMERA2 only when capturerEvents is set, and then returns with started still
        // true, so stopCapture is needed before another start. Without capturerEvents the device
        // is opened anyway.
        if (!isCamera2Supported(cameraId) && capturerEvents != null) {
            capturerEvents.onFailure(CaptureError.NO_CAMERA2, "Camera2 support level is not satisfied, use Camera1");
            return;
        }

        // Opening is asynchronous. The result arrives in deviceStateCallback on cameraHandler's
        // thread.
        openCamera();

        Trace.logInfo(TAG, "startCapture end");
    }

    /**
     * Returns 0 when a switch is posted or when one is already running, and -1 when no other
     * camera exists or posting fails. The new camera only takes effect after the posted task runs
     * on the camera thread.
     */
    @Override
    public int switchCamera() {
        Trace.logInfo(TAG, "switchCamera");

        // Only one switch may run at a time. switching stays set until onSwitchDone clears it on
        // the camera thread, or until the switch fails here.
        synchronized (switchLock) {
            if (switching) {
                Trace.logWarn(TAG, "Ignoring camera switch request.");
                return 0;
            }
            switching = true;
        }

        // Runs on the caller's thread. It replaces cameraId, characteristics, orientation and
        // facing while the old device may still be streaming, and image frames arriving meanwhile
        // are dropped because switching is set.
        if (!switchToNextCamera()) {
            Trace.logError(TAG, "switchCameraId failed ");
            synchronized (switchLock) {
                switching = false;
            }
            return -1;
        }

        // Re-derives the format for the new camera from the previously chosen size and the
        // requested frame rate. For example, a chosen 1280x720 is looked up again among the new
        // camera's sizes.
        if (captureFormat != null) {
            updateCaptureFormat(captureFormat.width, captureFormat.height, formatFrameRate);
        }

        if (!postToCameraThread(new PrepareTask(this))) {
            Trace.logInfo(TAG, "switchCamera err , may stopped");
            synchronized (switchLock) {
                switching = false;
            }
            if (mCameraSwitchHandler != null) {
                mCameraSwitchHandler.onCameraSwitchError("post Message to camera thread failed");
            }
            return -1;
        }
        Trace.logInfo(TAG, "switchCamera end");
        return 0;
    }

    /**
     * Posts the teardown to the camera thread and waits for its latch. If the post fails because
     * capture was never started or was already stopped, it returns at once and skips releasing,
     * file closing and the stopped notification.
     */
    @Override
    public void stopCapture() throws InterruptedException {
        Trace.logInfo(TAG, "stopCapture");
        final CountDownLatch barrier = new CountDownLatch(1);
        if (!postToCameraThread(new LatchTask(this, barrier))) {
            Trace.logError(TAG, "Camera stop err , already stop");
            return;
        }

        // After a timeout it still releases the handler and reports stopped, so teardown may
        // finish on the camera thread later.
        if (!barrier.await(3000, TimeUnit.MILLISECONDS)) {
            Trace.logError(TAG, "Camera stop timeout");
            if (mCameraEventsHandler != null) {
                mCameraEventsHandler.onCameraError("Camera stop timeout");
            }
        }

        // Clears started first, so from here on every postToCameraThread call returns false.
        releaseCameraHandler();

        if (EngineGlobals.inMeeting) {
            try {
                if (rawOutput != null) {
                    rawOutput.close();
                }

                if (yuvDumper != null) {
                    yuvDumper.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        notifyCapturerStopped();
        // Clearing initialized means initialize must run again before the next startCapture.
        initialized = false;
        Trace.logInfo(TAG, "stopCapture end");
    }

    /**
     * Ignored before startCapture and for a repeat of the last requested values. For example,
     * asking for 1280x720 at 30 twice skips the second call, even if the camera had chosen another
     * size.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        Trace.logInfo(TAG, "changeCaptureFormat width: " + width + " height: " + height + " frameRate: " + framerate);

        if (characteristics == null) {
            Trace.logError(TAG, "Characteristics is not created");
            return;
        }

        if (formatWidth == width && formatHeight == height && formatFrameRate == framerate) {
            Trace.logWarn(TAG, "same format already set to camera device");
            return;
        }

        // A new format that arrives while the device is closed is not posted; it takes effect at
        // the next open, since createCaptureSession reads captureFormat.
        if (updateCaptureFormat(width, height, framerate)) {
            if (cameraOpened.get()) {
                if (!postToCameraThread(new StartTask(this))) {
                    Trace.logError(TAG, "post restartCaptureInternal failed ");
                }
            }
        }
        Trace.logInfo(TAG, "changeCaptureFormat end ");
    }

    @Override
    public IVideoCapturer.Type getType() {
        return IVideoCapturer.Type.CAMERA2;
    }

    /**
     * Only negatives are rejected here. Callers should stay at or below getMaxZoom, because
     * setZoomIndex indexes zoomRatios directly; the value is dropped when capture is not started.
     */
    @Override
    public void setZoom(int zoomValue) {
        if (zoomValue < 0) {
            throw new RuntimeException();
        }

        postToCameraThread(new IntArgTask(this, zoomValue));
    }

    @Override
    public int getCurrentZoom() {
        // Written on the camera thread and read here without locking, so it may lag a zoom that is
        // still in flight.
        return currentZoom;
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }

    /**
     * Returns 2 when characteristics are missing or report no flash, 1 when the task cannot be
     * posted, and 0 when it is posted. A 0 does not mean the torch changed, since setFlashMode can
     * still fail.
     */
    @Override
    public int setFlash(final boolean flash) {

        boolean isFlashSupported = false;
        if (characteristics != null) {
            isFlashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }
        if (!isFlashSupported) {
            return 2;
        }

        if (!postToCameraThread(new BoolArgTask(this, flash))) {
            return 1;
        }
        return 0;
    }

    /**
     * Queries the system id list directly instead of cameraIds, so it works before startCapture
     * and counts every id the manager reports.
     */
    @Override
    public boolean hasMultipleCameras() {
        try {
            if (cameraManager == null) {
                return false;
            }
            return cameraManager.getCameraIdList().length > 1;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a 300-unit focus rect around the point and maps it to sensor coordinates. It gives
     * the rect weight 500, inside MeteringRectangle's 0 to 1000 range, and posts it. It needs
     * characteristics, which startCapture sets.
     */
    @Override
    public void setMeteringAreas(float x, float y) {
        if (meteringHelper == null) {
            meteringHelper = new CoordinateTransformer(characteristics, mApplicationContext);
        }
        meteringHelper.setFocusSize(300);

        final RectF rectFBounds = meteringHelper.toFocusRect(x, y);
        final Rect sensorBounds = meteringHelper.mapToSensorRect(rectFBounds);
        final MeteringRectangle meteringAreas = new MeteringRectangle(sensorBounds, 500);

        postToCameraThread(new MeteringTask(this, meteringAreas));
    }

    /**
     * Same mapping as setMeteringAreas but with a 200-unit rect and no weight here; setFocusRect
     * applies METERING_WEIGHT_DONT_CARE.
     */
    @Override
    public void setFocusAreas(float x, float y) {
        if (meteringHelper == null) {
            meteringHelper = new CoordinateTransformer(characteristics, mApplicationContext);
        }
        meteringHelper.setFocusSize(200);

        final RectF rectFBounds = meteringHelper.toFocusRect(x, y);
        final Rect sensorBounds = meteringHelper.mapToSensorRect(rectFBounds);

        postToCameraThread(new RectTask(this, sensorBounds));
    }

    /**
     * Replaces any running statistics reporter with a new one tied to mCameraEventsHandler. It
     * then reports success or failure of session setup to the observer.
     */
    private void notifyCapturerStarted(boolean success) {
        if (cameraReporter != null) {
            cameraReporter.stop();
        }
        if (mCameraEventsHandler != null) {
            cameraReporter = new CameraStatistics(mCameraEventsHandler);
        }

        if (frameObserver != null) {
            frameObserver.onCapturerStarted(success);
        }
    }

    /**
     * Stops and drops the statistics reporter before telling the observer capture has ended.
     */
    private void notifyCapturerStopped() {
        if (cameraReporter != null) {
            cameraReporter.stop();
            cameraReporter = null;
        }

        if (frameObserver != null) {
            frameObserver.onCapturerStopped();
        }
    }

    /**
     * Called on the caller's thread from startCapture and on the camera thread from
     * restartCaptureInternal. Synchronous open failures are reported to both listeners, while
     * asynchronous ones reach deviceStateCallback.onError.
     */
    private void openCamera() {
        try {
            firstFrameReported = false;
            Trace.logInfo(TAG, "startCaptureInternal isFrontCamera: " + frontCamera + " CameraOrientation: " + sensorOrientation);
            cameraManager.openCamera(cameraId, deviceStateCallback, cameraHandler);
        } catch (SecurityException | CameraAccessException e) {
            e.printStackTrace();
            if (mCameraEventsHandler != null) {
                mCameraEventsHandler.onCameraError("Camera2 openCamera failed");
            }
            if (capturerEvents != null) {
                capturerEvents.onFailure(CaptureError.ERROR, "OpenCamera cause Exception");
            }
        }
    }

    /**
     * Passed to openCamera with cameraHandler, so every callback here runs on the camera thread,
     * which checkCameraThread enforces.
     */
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        private String errorMessage(int error) {
            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    return "Camera device is in use already.";
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    return "Camera device could not be opened because"
                            + " there are too many other open camera devices.";
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    return "Camera device could not be opened due to a device policy.";
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    return "Camera device has encountered a fatal error.";
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    return "Camera service has encountered a fatal error.";
                default:
                    return "Unknown camera error: " + error;
            }
        }

        // Stores the device and starts building the session before marking cameraOpened. The
        // session itself is configured later, in sessionStateCallback.
        @Override
        public void onOpened(final CameraDevice session) {
            checkCameraThread();
            Trace.logInfo(TAG, "Camera2 onOpened");
            if (session != null) {
                cameraDevice = session;
                createCaptureSession();
                cameraOpened.set(true);
                if (capturerEvents != null) {
                    capturerEvents.onDone();
                }
                if (mCameraEventsHandler != null) {
                    mCameraEventsHandler.onCameraOpening(cameraId);
                }
            }
        }

        // Closes the lost device and clears cameraOpened, so changeCaptureFormat stops posting
        // restarts until the next onOpened.
        @Override
        public void onDisconnected(final CameraDevice session) {
            checkCameraThread();
            Trace.logInfo(TAG, "Camera2 onDisconnected");
            if (session != null) {
                session.close();
                cameraDevice = null;
                cameraOpened.set(false);
                if (mCameraEventsHandler != null) {
                    mCameraEventsHandler.onCameraClosed();
                }
            }
        }

        // Closes the device and reports the error code to both listeners. Repeated errors call
        // errorMessage once per listener.
        @Override
        public void onError(final CameraDevice session, int errorCode) {
            checkCameraThread();
            Trace.logError(TAG, errorMessage(errorCode));
            if (session != null) {
                session.close();
                cameraDevice = null;
                if (mCameraEventsHandler != null) {
                    mCameraEventsHandler.onCameraError(errorMessage(errorCode));
                }
                if (capturerEvents != null) {
                    capturerEvents.onFailure(CaptureError.ERROR, errorMessage(errorCode));
                }
            }
        }
    };

    /**
     * A full teardown followed by a fresh open. This is how a new captureFormat or a switched
     * cameraId reaches the device, since the session is rebuilt from current state.
     */
    private void restartCaptureInternal() {
        Trace.logInfo(TAG, "restartCaptureInternal ");
        checkCameraThread();
        stopCaptureInternalNoLatch();
        openCamera();
        Trace.logInfo(TAG, "restartCaptureInternal end");
    }

    /**
     * Stops the repeating request before closing the session, and closes the session before the
     * device. The reader's listener is detached before close so no late image callback reaches a
     * closed reader. The texture helper gives back any held frame and stops listening, and
     * meteringHelper is dropped because it was built from the old characteristics.
     */
    private void stopCaptureInternalNoLatch() {
        Trace.logInfo(TAG, "stopCaptureInternal ");
        checkCameraThread();

        try {
            if (captureSession != null) {
                captureSession.stopRepeating();
            }
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }

        if (null != captureSession) {
            captureSession.close();
            captureSession = null;
        }
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (null != imageReader) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.returnTextureFrame();
            mSurfaceTextureHelper.stopListening();
        }

        if (null != meteringHelper) {
            meteringHelper = null;
        }
        Trace.logInfo(TAG, "stopCaptureInternal end");
    }

    /**
     * Rotates cameraIds round-robin. For example, with three ids and the current at index 2, (2 +
     * 1) % 3 selects index 0; an id not in the list gives indexOf -1, which selects index 0. A
     * list of fewer than two ids fails and reports to mCameraSwitchHandler.
     */
    private boolean switchToNextCamera() {
        try {
            if (cameraIds != null && cameraIds.size() < 2) {
                Trace.logError(TAG, "can not switch Camera, CameraDevices Num:" + cameraIds.size());
                if (mCameraSwitchHandler != null) {
                    mCameraSwitchHandler.onCameraSwitchError("No camera to switch to.");
                }
                return false;
            }
            int curId = cameraIds.indexOf(cameraId);
            int nextId = (curId + 1) % cameraIds.size();
            cameraId = cameraIds.get(nextId);
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Trace.logInfo(TAG, "switch to Camera ID:" + cameraId + " mCameraDeviceIds size: " + cameraIds.size());
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }

        // Reloads orientation, active array size and facing for the new id, because frame
        // rotation, zoom cropping and mirroring all read them.
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (cameraFacing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
            frontCamera = true;
        } else {
            frontCamera = false;
        }
        return true;
    }

    @Override
    public Object getCurrentConfig() {
        return captureFormat;
    }

    /**
     * Stores the requested values before validating, so they change even when this returns false
     * and captureFormat keeps its old value. For example, asking for 1280x720 at 24 fps picks the
     * closest supported size and the fps range that CapturerUtils finds nearest to 24.
     */
    private boolean updateCaptureFormat(int width, int height, int frameRate) {
        formatWidth = width;
        formatHeight = height;
        formatFrameRate = frameRate;

        final android.util.Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        fpsScale = Camera2Helper.getFpsScale(ranges);
        final List<CaptureFormat.FpsRange> fpsRanges = Camera2Helper.toFpsRanges(ranges, fpsScale);
        Trace.logInfo(TAG, "supported framerateRanges: " + fpsRanges);
        final List<VideoResolution> previewSizes = Camera2Helper.getSupportedSizes(characteristics);
        Trace.logInfo(TAG, "supported preview sizes: " + previewSizes);

        if (fpsRanges.isEmpty() || previewSizes.isEmpty()) {
            Trace.logError(TAG, "No supported capture formats.");
            return false;
        }

        final CaptureFormat.FpsRange fpsRange = CapturerUtils.findClosestFpsRange(fpsRanges, formatFrameRate);
        final VideoResolution previewSize = CapturerUtils.findClosestSize(previewSizes, width, height);
        captureFormat = new CaptureFormat("Camera2", previewSize.getWidth(), previewSize.getHeight(), fpsRange);
        Trace.logInfo(TAG, "set captureFormat to width: " + captureFormat.width + " height: " + captureFormat.height + " fps: " + captureFormat.fpsRange.toString());
        return true;
    }

    /**
     * Runs on every onConfigured. Auto control mode, stabilization and zoom ratios are therefore
     * recomputed for whichever camera the session belongs to.
     */
    private void applyRequestControls() {
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        applyStabilization();
        computeZoomRatios();
    }

    /**
     * Prefers optical stabilization and turns video stabilization off when it is used, or the
     * reverse, so both never run at once. If neither mode is offered, only a warning is logged.
     */
    private void applyStabilization() {
        int[] oisModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (oisModes != null) {
            for (final int mode : oisModes) {
                if (mode == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                    requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                    requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                    Trace.logInfo(TAG, "Using optical stabilization.");
                    return;
                }
            }
        }

        int[] stabilizationModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        for (final int mode : stabilizationModes) {
            if (mode == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                        CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                Trace.logInfo(TAG, "Using video stabilization.");
                return;
            }
        }

        Trace.logWarn(TAG, "Stabilization not available.");
    }

    /**
     * Splits the range from 1x to max digital zoom into 100 entries in percent. For example, a max
     * of 4.0 gives a range of 300 and a step of 3, so the entries are 100, 103 up to 394 at i =
     * 98, then 400. The size is 100 and maxZoom is 99. The local maxZoom shadows the field, and a
     * max below 1 leaves the field unchanged.
     */
    private void computeZoomRatios() {
        final float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxZoom < 1.0f) {
            zoomRatios = null;
            return;
        }

        final float originalRatio = 100.0f;
        final float ratioRange = maxZoom * originalRatio - originalRatio;
        final float rationStep = ratioRange / 100.0f;

        zoomRatios = new ArrayList<>();
        zoomRatios.add(originalRatio);
        for (int i = 1; i < 99; i++) {
            zoomRatios.add(originalRatio + rationStep * i);
        }
        zoomRatios.add(maxZoom * originalRatio);

        this.maxZoom = zoomRatios.size() - 1;
    }

    /**
     * Builds a new request from the whole builder state and replaces the session's current
     * repeating request. Every setter's change goes out together with all earlier ones.
     */
    private void applyRepeatingRequest() throws CameraAccessException, IllegalStateException, IllegalArgumentException {
        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
    }

    /**
     * Sharing the helper's handler puts camera callbacks and texture frames on one thread, so
     * checkCameraThread and checkIsOnHandlerThread both pass. A private Camera2Background thread
     * is the fallback.
     */
    private void createCameraHandler() {
        if (mSurfaceTextureHelper != null && mSurfaceTextureHelper.getHandler() != null) {
            cameraHandler = mSurfaceTextureHelper.getHandler();
            ownThread = false;
        } else {
            Trace.logError(TAG, "failed to get handler from SurfaceTextureHelper");
            handlerThread = new HandlerThread("Camera2Background");
            handlerThread.start();
            cameraHandler = new Handler(handlerThread.getLooper());
            ownThread = true;
        }
    }

    /**
     * A private thread quits after its queued messages finish and is joined before cameraHandler
     * is nulled. A shared handler keeps running, and only its callbacks and messages whose token
     * is this capturer are removed.
     */
    private void releaseCameraHandler() {
        started.set(false);
        if (ownThread && handlerThread != null) {
            handlerThread.quitSafely();
            try {
                handlerThread.join();
                handlerThread = null;
                cameraHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Trace.logInfo(TAG, "remove all callbacks and messages from camera thread");
            cameraHandler.removeCallbacksAndMessages(this);
        }
    }

    /**
     * Uses the record template, attaches one output surface for the chosen mode, and sets the
     * auto-exposure fps range in frames per second. Session configuration completes asynchronously
     * in sessionStateCallback.
     */
    private void createCaptureSession() {
        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            if (mIsCapturingToTexture) {
                try {
                    setupTextureTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                surface = new Surface(mSurfaceTextureHelper.getSurfaceTexture());
            } else {
                setupImageReader();
                surface = imageReader.getSurface();
            }

            requestBuilder.addTarget(surface);
            // Divides by fpsScale to undo the scaling in captureFormat.fpsRange. For example,
            // 15000 to 30000 with a scale of 1000 becomes a Range of 15 to 30.
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<>(captureFormat.fpsRange.min / fpsScale, captureFormat.fpsRange.max / fpsScale));

            final List<Surface> outputSurfaces = Arrays.asList(surface);
            cameraDevice.createCaptureSession(outputSurfaces, sessionStateCallback, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the SurfaceTexture to the capture size so that texture frames match captureFormat,
     * falling back to a 640x480 default when no format exists. Each frame then arrives through
     * TextureFrameForwarder.
     */
    private void setupTextureTarget() {
        if (mSurfaceTextureHelper == null) {
            Trace.logError(TAG, "SurfaceTextureHelper is null");
            return;
        }

        if (captureFormat == null) {
            Trace.logError(TAG, "capture config not set, will use default capture config for SurfaceTexture");
            captureFormat = new CaptureFormat("Camera2", 640, 480, 0, 30);
        }

        mSurfaceTextureHelper.setTextureSize(captureFormat.width, captureFormat.height);
        mSurfaceTextureHelper.startListening(new TextureFrameForwarder(this));
    }

    /**
     * Holds at most two YUV_420_888 images. The listener's acquireLatestImage drops older ones
     * when conversion falls behind.
     */
    private void setupImageReader() {
        checkCameraThread();

        if (captureFormat == null) {
            Trace.logError(TAG, "capture config not set, will use default capture config for ImageReader");
            captureFormat = new CaptureFormat("Camera2", 640, 480, 0, 30);
        }

        imageReader = ImageReader.newInstance(captureFormat.width, captureFormat.height, ImageFormat.YUV_420_888, 2);
        if (imageReader == null) {
            Trace.logError(TAG, "create ImageReader Failed");
            return;
        }
        imageReader.setOnImageAvailableListener(imageListener, cameraHandler);
    }

    /**
     * Both callbacks run on cameraHandler's thread, because that handler was given to
     * createCaptureSession.
     */
    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(final CameraCaptureSession session) {
            checkCameraThread();
            // The session must be stored before applyRepeatingRequest, which calls
            // setRepeatingRequest on captureSession.
            captureSession = session;
            try {
                applyRequestControls();
                applyRepeatingRequest();
                notifyCapturerStarted(true);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
                if (mCameraEventsHandler != null) {
                    Trace.logError(TAG, "Set request to camera failed");
                    mCameraEventsHandler.onCameraError("Set request to camera failed");
                    // The failed-start notification is sent only when mCameraEventsHandler is set,
                    // while capturerEvents is notified independently.
                    notifyCapturerStarted(false);
                }
                if (capturerEvents != null) {
                    capturerEvents.onFailure(CaptureError.ERROR, "CaptureSession Failed");
                }
            }
        }

        @Override
        public void onConfigureFailed(final CameraCaptureSession session) {
            checkCameraThread();
            Trace.logError(TAG, "onConfigureFailed");
            if (mCameraEventsHandler != null) {
                mCameraEventsHandler.onCameraError("CameraCaptureSession.StateCallback ConfigureFailed");
            }
            if (capturerEvents != null) {
                capturerEvents.onFailure(CaptureError.ERROR, "onConfigureFailed ");
            }
        }
    };

    /**
     * Reports every capture failure to capturerEvents, whatever the reason. Only REASON_ERROR and
     * REASON_FLUSHED also reach mCameraEventsHandler.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureFailed(final CameraCaptureSession session, final CaptureRequest request, final CaptureFailure failure) {
            checkCameraThread();
            Trace.logError(TAG, "onCaptureFailed failure :" + failure.getReason());
            switch (failure.getReason()) {
                case CaptureFailure.REASON_ERROR:
                    if (mCameraEventsHandler != null) {
                        mCameraEventsHandler.onCameraError("CameraCaptureSession.CaptureCallback CaptureFailed: REASON_ERROR");
                    }
                    break;
                case CaptureFailure.REASON_FLUSHED:
                    if (mCameraEventsHandler != null) {
                        mCameraEventsHandler.onCameraError("CameraCaptureSession.CaptureCallback CaptureFailed: REASON_FLUSHED");
                    }
            }
            if (capturerEvents != null) {
                capturerEvents.onFailure(CaptureError.ERROR, "CameraCaptureSession.CaptureCallback");
            }
        }
    };

    /**
     * Runs on cameraHandler's thread for each image. It takes the newest image, drops it during a
     * switch, converts its three planes to a newly allocated I420 buffer, stamps it with
     * elapsedRealtime and the sensor orientation, and delivers it to the observer.
     */
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                image = reader.acquireLatestImage();
            } catch (IllegalStateException e) {
                Trace.logInfo(TAG, " acquireLatestImage " + e);
                if (image != null) {
                    image.close();
                }
                return;
            }

            if (image == null) {
                Trace.logError(TAG, "failed to acquire Image from ImageReader");
                return;
            }

            // A frame read during a switch may come from the outgoing camera, so it is closed and
            // skipped until onSwitchDone clears switching.
            synchronized (switchLock) {
                if (switching) {
                    Trace.logWarn(TAG, "ByterBuffer: camera is switching ");
                    image.close();
                    return;
                }
            }

            if (mCameraEventsHandler != null && firstFrameReported == false) {
                mCameraEventsHandler.onFirstFrameAvailable();
                firstFrameReported = true;
            }

            final int width = image.getWidth();
            final int height = image.getHeight();
            image.getTimestamp();

            final Image.Plane[] planes = image.getPlanes();
            // YUV_420_888 must give exactly three planes, one luma and two chroma; anything else
            // is discarded.
            if (planes == null || planes.length != 3) {
                image.close();
                return;
            }

            int strideY = image.getPlanes()[0].getRowStride();
            int strideU = image.getPlanes()[1].getRowStride();
            int strideV = image.getPlanes()[2].getRowStride();
            int strideU_PIXEL = image.getPlanes()[1].getPixelStride();
            int strideV_PIXEL = image.getPlanes()[2].getPixelStride();

            // The converter takes one pixel stride for both chroma planes. For example,
            // interleaved chroma has stride 2 on both planes and planar chroma has 1 on both, and
            // mixed strides are rejected.
            if (strideU_PIXEL != strideV_PIXEL) {
                Trace.logError(TAG, "two chrominance (UV) has different pixel stride U: "
                        + strideU_PIXEL + " V:" + strideV_PIXEL);
                image.close();
                return;
            }

            final JavaI420Buffer frameBuffer = JavaI420Buffer.allocate(width, height);
            YuvHelper.Android420ToI420(image.getPlanes()[0].getBuffer(), strideY,
                    image.getPlanes()[1].getBuffer(), strideU,
                    image.getPlanes()[2].getBuffer(), strideV,
                    strideU_PIXEL,
                    frameBuffer.getDataY(), frameBuffer.getDataU(), frameBuffer.getDataV(),
                    width, height);

            // The timestamp comes from SystemClock.elapsedRealtime in milliseconds at conversion
            // time, not from the Image.
            final VideoFrame outFrame = new VideoFrame(frameBuffer,
                    sensorOrientation, SystemClock.elapsedRealtime());

            reportCaptureDuration(outFrame.getTimestampMs());

            if (EngineGlobals.inMeeting) {
                dumpRawFrame(image, outFrame);
            }

            if (cameraReporter != null) {
                cameraReporter.onFrame();
            }

            if (frameObserver != null) {
                // Passes captureFormat.fpsRange.max divided by 1000 as the frame rate, together
                // with the current facing.
                frameObserver.onFrameCaptured(outFrame, captureFormat.fpsRange.max / 1000, frontCamera);
            }

            // The image is closed and the frame released only after conversion and delivery,
            // because the plane buffers are read up to this point.
            image.close();
            outFrame.release();
        }
    };

    /**
     * Throws IllegalStateException when called from any thread other than cameraHandler's looper
     * thread. Camera callbacks and internal teardown use it to enforce their threading rule.
     */
    private void checkCameraThread() {
        if (Thread.currentThread() != cameraHandler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    /**
     * Appends the three raw planes of each image to rawCaptured.yuv in the app's external files
     * directory, opening the channel on first use, and then closes the image. It also hands the
     * converted frame to yuvDumper when one is set.
     */
    private void dumpRawFrame(Image image, VideoFrame frame) {
        if (image != null) {
            if (rawOutput == null) {
                try {
                    rawOutput = new FileOutputStream(new File(mApplicationContext.getExternalFilesDir(null), "rawCaptured.yuv")).getChannel();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (rawOutput != null) {
                    rawOutput.write(image.getPlanes()[0].getBuffer());
                    rawOutput.write(image.getPlanes()[1].getBuffer());
                    rawOutput.write(image.getPlanes()[2].getBuffer());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            image.close();
        }

        if (frame != null) {
            if (yuvDumper != null) {
                yuvDumper.writeFrame(frame);
            }
        }
    }

    /**
     * Records a capture duration event and a send-summary start for both the High and Base video
     * types, keyed by the frame's timestamp.
     */
    private void reportCaptureDuration(long timeMs) {
        ProfileManager.getTracker().duration("duration", "capture_duration", "", 0);
        ProfileManager.getTracker().beginWithId("summary", "sdk_send", String.valueOf(SenderManager.VideoType.High.videoType()),
                String.valueOf(timeMs), 0);
        ProfileManager.getTracker().beginWithId("summary", "sdk_send", String.valueOf(SenderManager.VideoType.Base.videoType()),
                String.valueOf(timeMs), 0);
    }

    /**
     * Returns false when capture is not started, when there is no handler, or when Handler.post
     * rejects the task because the looper is quitting. Callers use false to roll back or report
     * the failure.
     */
    boolean postToCameraThread(Runnable task) {
        return started.get() && cameraHandler != null && cameraHandler.post(task);
    }


    //////////////////////////////////////////////////////////
    ///////////////// CaptureResultListener //////////////////
    //////////////////////////////////////////////////////////

    private BaseCameraCapturer.CaptureCallback capturerEvents;

    /**
     * Installs the callback used for onDone and onFailure. It may stay null, and every use checks
     * for that.
     */
    @Override
    public void onResult(BaseCameraCapturer.CaptureCallback callback) {
        capturerEvents = callback;
    }

    /**
     * Called on the SurfaceTextureHelper thread for each OES texture. It wraps the texture with
     * the capture size and transform matrix, mirrors and rotates it by facing, and delivers the
     * result. The texture goes back to the helper through the release Runnable.
     */
    final void onTextureFrame(final int oesTextureId, final float[] transformMatrix, final long timestampNs) {
        final int width = captureFormat.width;
        final int height = captureFormat.height;
        mSurfaceTextureHelper.checkIsOnHandlerThread();

        // During a switch the texture must be returned right away, or the helper would keep
        // waiting for this frame.
        synchronized (switchLock) {
            if (switching) {
                mSurfaceTextureHelper.returnTextureFrame();
                Trace.logWarn(TAG, "Texture : camera is switching ");
                return;
            }
        }

        if (mCameraEventsHandler != null && firstFrameReported == false) {
            mCameraEventsHandler.onFirstFrameAvailable();
            firstFrameReported = true;
        }

        final Matrix matrix = RenderCommon.toAndroidMatrix(transformMatrix);

        final NV21TextureBuffer buffer = new NV21TextureBuffer(width, height,
                VideoFrame.TextureBuffer.Type.OES, oesTextureId, matrix, mSurfaceTextureHelper,
                new Runnable() {
                    @Override
                    public void run() {
                        mSurfaceTextureHelper.returnTextureFrame();
                    }
                });

        // mirror the front camera image depending on its sensor orientation, then rotate by -90 degrees
        final VideoFrame.TextureBuffer rotatedBuffer;
        if (frontCamera) {
            // Sensor orientation 270 sets the first mirror flag, and any other value, such as 90,
            // sets the second. Both cases then rotate by -90.
            if (sensorOrientation % 360 == 270) {
                rotatedBuffer = NV21TextureBuffer.transform(buffer, true, false, -90);
            } else {
                rotatedBuffer = NV21TextureBuffer.transform(buffer, false, true, -90);
            }
        } else {
            rotatedBuffer = NV21TextureBuffer.transform(buffer, false, false, -90);
        }

        final VideoFrame frame = new VideoFrame(rotatedBuffer, sensorOrientation, SystemClock.elapsedRealtime());

        // report capture duration that measured by system-clock
        reportCaptureDuration(frame.getTimestampMs());

        if (cameraReporter != null) {
            cameraReporter.onFrame();
        }

        if (frameObserver != null) {
            frameObserver.onFrameCaptured(frame, captureFormat.fpsRange.max / fpsScale, frontCamera);
        }

        // Drops this method's references to the unrotated buffer and the frame once the observer
        // has returned.
        buffer.release();
        frame.release();
    }

    /**
     * Sets auto focus on one region and starts an AF trigger, then resubmits the request. These
     * settings stay in requestBuilder for later requests until the session is rebuilt. It returns
     * silently when no session exists.
     */
    final void setFocusRect(final Rect region) {
        if (captureSession == null) {
            return;
        }
        final MeteringRectangle rectangle = new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_DONT_CARE);

        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{ rectangle });
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

        try {
            applyRepeatingRequest();
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the auto-exposure region and also switches AF to auto mode. Like the other setters, it
     * does nothing without a session.
     */
    final void setMeteringRegion(final MeteringRectangle rectangle) {
        if (captureSession == null) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{ rectangle });

        try {
            applyRepeatingRequest();
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * TORCH keeps the flash on continuously for video rather than firing once, and OFF turns it
     * off. A failed resubmit is only logged.
     */
    final void setFlashMode(final boolean isFlashOn) {
        if (captureSession == null) {
            return;
        }
        try {
            if (isFlashOn) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            applyRepeatingRequest();
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Crops the active array symmetrically around its center. For example, with a 4000x3000 array
     * and a ratio of 2.0, cropWidth is 4000 / 4 = 1000 and cropHeight is 750, giving Rect(1000,
     * 750, 3000, 2250), which is half of each dimension. The rect is built from the array's width
     * and height, not its left and top offset.
     */
    final void setZoomIndex(int zoomValue) {
        if (captureSession == null) {
            return;
        }

        final float ratio = zoomRatios.get(zoomValue) / 100.0f;

        final Rect fullRect = activeArraySize;
        final int cropWidth = (int) (fullRect.width() / (2.0 * ratio));
        final int cropHeight = (int) (fullRect.height() / (2.0 * ratio));

        final int left = (fullRect.width() / 2) - cropWidth;
        final int right = (fullRect.width() / 2) + cropWidth;
        final int top = (fullRect.height() / 2) - cropHeight;
        final int bottom = (fullRect.height() / 2) + cropHeight;

        final Rect cropRegion = new Rect(left, top, right, bottom);
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

        try {
            applyRepeatingRequest();
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            Trace.logError(TAG, "setZoom failed: " + e.getMessage());
            return;
        }
        currentZoom = zoomValue;
    }

    final void restartCapture() {
        restartCaptureInternal();
    }

    /**
     * Counts down only after teardown finishes, so stopCapture's await returns once the device is
     * closed.
     */
    final void stopCaptureInternal(CountDownLatch barrier) {
        stopCaptureInternalNoLatch();
        barrier.countDown();
    }

    /**
     * Reopens the device with the switched id and format, then reports the new facing. Clearing
     * switching last keeps frames dropped until the new device is back.
     */
    final void onSwitchDone() {
        restartCaptureInternal();
        if (mCameraSwitchHandler != null) {
            mCameraSwitchHandler.onCameraSwitchDone(frontCamera);
        }
        synchronized (switchLock) {
            switching = false;
        }
    }
}
