/*
 * Drives a legacy android.hardware.Camera device and turns its preview into VideoFrame objects for
 * an IVideoCapturer observer, either as NV21 byte arrays or as OES textures from the
 * SurfaceTextureHelper. Public calls check state and then post Runnable tasks to the helper's
 * handler thread, using this object as the token, and posting is refused whenever the capturing
 * flag is false. On that thread, startCaptureOnCameraThread opens the device, and
 * startPreviewOnCameraThread picks an fps range and sizes, applies parameters and starts the
 * preview; stopCaptureOnCameraThread undoes both. Switching, zoom, torch, format changes and
 * reopening after an error seen in the background all run as further tasks on the same thread.
 * initialize must come before startCapture, and stopCapture clears the initialized flag again.
 */
package com.netease.nrtc.video.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.VideoResolution;
import com.netease.nrtc.monitor.ForegroundMonitor;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.capture.BaseCameraCapturer;
import com.netease.nrtc.video.capture.CaptureFormat;
import com.netease.nrtc.video.capture.CapturerUtils;
import com.netease.nrtc.video.channel.SenderManager;
import com.netease.nrtc.video.frame.JavaNV21Buffer;
import com.netease.nrtc.video.frame.NV21TextureBuffer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.render.RenderCommon;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Camera1Capturer extends BaseCameraCapturer implements BaseCameraCapturer.CaptureResultListener {
  private static final String TAG = "Camera1Capturer";

  /**
   * Held while cameraId is advanced by a switch and while the device for that id is opened.
   */
  private final Object cameraOpenLock = new Object();
  /**
   * Gates all task posting, because postToCameraThreadDelayed returns false while it is false, and
   * it makes both frame callbacks drop frames. startCapture sets it; stopCapture and a full
   * stopCaptureOnCameraThread(true) clear it.
   */
  private final AtomicBoolean capturing = new AtomicBoolean();
  /**
   * Guards switchPending so that only one switch task can be queued at a time.
   */
  private final Object switchLock = new Object();
  private final Camera.ErrorCallback errorCallback = new CameraErrorCallback(this);

  private IVideoCapturer.VideoCapturerObserver capturerObserver;
  private Camera.CameraInfo cameraInfo;
  private AreaFocusController meteringController;
  /**
   * Set through onResult. It receives onDone after a successful open, and onFailure when the open
   * fails or any camera error callback arrives.
   */
  private CaptureCallback startCallback;

  /**
   * Counts failed Camera.open attempts since the last reset. The first failure schedules one
   * delayed retry, and the second rethrows.
   */
  private int openRetries;
  private int cameraId;
  private Camera camera;
  /**
   * Cleared on each open, so the events handler gets onFirstFrameAvailable once per opened camera.
   */
  private boolean firstFrameReported;

  /**
   * True from an accepted switch request until finishCameraSwitch or a full stop clears it. It is
   * always written under switchLock.
   */
  private volatile boolean switchPending;
  /**
   * The format the running preview was configured with, or null when none is configured. It lets
   * startPreviewOnCameraThread skip reconfiguring for an identical format.
   */
  private CaptureFormat captureFormat;
  /**
   * The last requested size and rate. A switch or a foreground reset reuses them when it reopens
   * the camera.
   */
  private int captureWidth;
  private int captureHeight;
  private int captureFps;
  /**
   * Updated by foregroundListener. An unknown camera error that arrives while this is false is
   * marked for a reopen.
   */
  private boolean appInForeground = false;
  /**
   * Set by camera errors that should reopen the camera once the app is back in the foreground. It
   * is consumed with getAndSet, so one flagged error posts at most one reset.
   */
  private AtomicBoolean cameraErrorPending = new AtomicBoolean(false);
  /**
   * The zoom and torch fields are filled from camera parameters and reset to 0 and false when the
   * camera is released.
   */
  private int zoom = 0;
  private int maxZoom = 0;
  private boolean torchSupported = false;

  private CameraStatistics frameStats;
  private volatile boolean initialized = false;

  /**
   * Maps each byte array queued to the camera to its ByteBuffer. Array keys compare by identity,
   * so only arrays queued for the current format are found, and arrays left over from an earlier
   * format are dropped in onPreviewFrame.
   */
  private HashMap<byte[], ByteBuffer> bufferMap = new HashMap<byte[], ByteBuffer>();


  public Camera1Capturer(boolean capturingToTexture, boolean defaultFront) {
    super(capturingToTexture, defaultFront);
  }

  @Override
  public void changeCaptureFormat(final int width, final int height, final int framerate) {
    // Runs on the camera thread and is dropped without notice when capture is not running.
    postToCameraThread(new ParamsUpdateTask(width, height, framerate));
  }

  @Override
  public Type getType() {
    return Type.CAMERA1;
  }

  @Override
  public void setZoom(int factor) {
    Trace.logInfo(TAG, "setZoom -> " + factor);
    // Only a request equal to the cached zoom is skipped. The cache holds the clamped value, so
    // with maxZoom 30 a repeated setZoom(45) posts again, because 45 != 30.
    if (factor == zoom) {
      return;
    }
    if (!postToCameraThread(new IntTask(factor))) {
      Trace.logWarn(TAG, "setZoom failed: camera may not running");
    }
  }

  @Override
  public boolean hasMultipleCameras() {
    return Camera.getNumberOfCameras() > 1;
  }

  @Override
  public int getCurrentZoom() {
    return zoom;
  }

  @Override
  public int getMaxZoom() {
    return maxZoom;
  }

  @Override
  public int setFlash(boolean on) {
    if (torchSupported) {
      final boolean isOn = on;
      if (!postToCameraThread(new SetFlashTask(isOn))) {
        Trace.logWarn(TAG, "setFlash failed: camera may not running");
        return 1;
      }
      Trace.logInfo(TAG, "setFlash -> " + on);
    } else {
      Trace.logWarn(TAG, "not supported torch flash");
      return 2;
    }
    return 0;
  }

  @Override
  public int switchCamera() {
    Trace.logInfo(TAG, "switchCamera");
    if (Camera1Helper.getNumberOfCameras() < 2) {
      if (mCameraSwitchHandler != null) {
        mCameraSwitchHandler.onCameraSwitchError("No camera to switch to.");
      }
      return 0;
    }
    synchronized (switchLock) {
      if (switchPending) {
        Trace.logError(TAG, "Ignoring camera switch request.");
        if (mCameraSwitchHandler != null) {
          mCameraSwitchHandler.onCameraSwitchError("Pending camera switch already in progress.");
        }
        return 0;
      }
      switchPending = true;
    }
    // On a failed post the pending flag is rolled back, so later switch requests are not rejected
    // forever.
    if (!postToCameraThread(new NoArgTask())) {
      synchronized (switchLock) {
        switchPending = false;
      }
      if (mCameraSwitchHandler != null) {
        mCameraSwitchHandler.onCameraSwitchError("Camera is stopped.");
      }
    }
    return 0;
  }

  @Override
  public void setMeteringAreas(float x, float y) {
    if (!initialized || camera == null) {
      Trace.logWarn(TAG, "setMeteringAreas failed because camera not initialized");
    }
    if (meteringController == null) {
      meteringController = new AreaFocusController(mApplicationContext);
      meteringController.setCamera(camera);
    }
    meteringController.focusAt(x, y, 200, true);
  }

  @Override
  public void setFocusAreas(float x, float y) {
    if (!initialized || camera == null) {
      Trace.logWarn(TAG, "setMeteringAreas failed because camera not initialized");
    }
    if (meteringController == null) {
      meteringController = new AreaFocusController(mApplicationContext);
      meteringController.setCamera(camera);
    }
    meteringController.focusAt(x, y, 200, false);
  }

  private void switchCameraOnCameraThread() {
    checkIsOnCameraThread();
    if (!capturing.get()) {
      Trace.logError(TAG, "switchCameraOnCameraThread: Camera is stopped");
      return;
    }
    Trace.logInfo(TAG, "switchCameraOnCameraThread");
    // With false, the device is released but capturing stays true and queued tasks survive, so the
    // restart below is allowed to run.
    stopCaptureOnCameraThread(false);
    synchronized (cameraOpenLock) {
      // Cycles through camera ids. With two cameras, id 1 becomes 0 and id 0 becomes 1.
      cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
    }
    // Reopens with the size and rate stored by the last startPreviewOnCameraThread.
    startCaptureOnCameraThread(captureWidth, captureHeight, captureFps);
    Trace.logInfo(TAG, "switchCameraOnCameraThread done");
  }

  @Override
  public Object getCurrentConfig() {
    return captureFormat;
  }

  @Override
  public void initialize(Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
      VideoCapturerObserver capturerObserver) {
    // A second call keeps the first context, helper and observer.
    if (initialized) {
      Trace.logWarn(TAG, "duplicate initialize");
      return;
    }
    Trace.logInfo(TAG, "initialize");
    if (Camera1Helper.getNumberOfCameras() == 0) {
      throw new RuntimeException("No cameras available");
    }
    if (applicationContext == null) {
      throw new IllegalArgumentException("applicationContext not set.");
    }
    // Chooses camera id 1 only when the front camera is preferred and
    // CapturerUtils.getDefaultFps() returns at least 2; otherwise it uses id 0.
    if (mDefaultFrontCamera && CapturerUtils.getDefaultFps() >= 2) {
      cameraId = 1;
    } else {
      cameraId = 0;
    }

    this.mSurfaceTextureHelper = surfaceTextureHelper;
    Trace.logInfo(TAG, "Camera1Capturer" + " isCapturingToTexture : " + mIsCapturingToTexture);
    this.capturerObserver = capturerObserver;
    this.mApplicationContext = applicationContext;
    this.initialized = true;
  }

  @Override
  public void startCapture(final int width, final int height, final int framerate) {
    Trace.logInfo(TAG, "startCapture requested: " + (isFrontCamera(String.valueOf(cameraId)) ? "front " : "back ")
        + width + "x" + height + "@" + framerate);
    if (!initialized) {
      throw new IllegalStateException("startCapture called in uninitialized state");
    }
    // getAndSet turns a second start into a no-op until a stop clears the flag.
    if (capturing.getAndSet(true)) {
      Trace.logError(TAG, "Camera has already been started.");
      return;
    }

    // The flag is already true here, so only the handler post itself can fail. On failure, the
    // observer and events handler are told and the flag is cleared. On success, the foreground
    // listener is registered so error recovery can run.
    if (!postToCameraThread(new StateUpdateTask(width, height, framerate))) {
      notifyCapturerStarted(false);
      if (mCameraEventsHandler != null) {
        mCameraEventsHandler.onCameraError("Could not post task to camera thread.");
      }
      capturing.set(false);
    } else {
      ForegroundMonitor.getInstance().addListener(foregroundListener);
    }
  }

  private void startCaptureOnCameraThread(int width, int height, int framerate) {
    checkIsOnCameraThread();
    // Checked again on the thread, because stopCapture can clear the flag after this task was
    // queued.
    if (!capturing.get()) {
      Trace.logError(TAG, "startCaptureOnCameraThread: Camera is stopped");
      return;
    }
    if (camera != null) {
      Trace.logError(TAG, "startCaptureOnCameraThread: Camera has already been started.");
      return;
    }
    firstFrameReported = false;
    try {
      try {
        synchronized (cameraOpenLock) {
          Trace.logInfo(TAG, "Opening camera " + cameraId);
          if (mCameraEventsHandler != null) {
            mCameraEventsHandler.onCameraOpening(String.valueOf(cameraId));
          }
          // A RuntimeException from Camera.open is retried once after 500 ms through
          // ParamsApplyTask. retryStartCapture does not reset openRetries, so a second failure
          // rethrows into the outer catch.
          camera = Camera.open(cameraId);
          if (meteringController != null) meteringController.setCamera(camera);

          cameraInfo = new Camera.CameraInfo();
          Camera.getCameraInfo(cameraId, cameraInfo);
        }
      } catch (RuntimeException e) {
        openRetries++;
        if (openRetries > 1) {
          throw e;
        }
        Trace.logError(TAG, "Camera.open failed, retrying " + e.getMessage());
        postToCameraThreadDelayed(500, new ParamsApplyTask(width, height, framerate));
        return;
      }
      // setPreviewTexture can throw IOException. That exception, or any RuntimeException from
      // preview setup, reaches the outer catch, where a full stop clears capturing and removes
      // queued tasks before failure is reported.
      camera.setPreviewTexture(mSurfaceTextureHelper.getSurfaceTexture());
      camera.setErrorCallback(errorCallback);
      startPreviewOnCameraThread(width, height, framerate);
      notifyCapturerStarted(true);
      if (this.startCallback != null) {
        startCallback.onDone();
      }
    } catch (IOException | RuntimeException e) {
      Trace.logError(TAG, "startCapture failed " + e.getMessage());
      stopCaptureOnCameraThread(true);
      notifyCapturerStarted(false);
      if (mCameraEventsHandler != null) {
        mCameraEventsHandler.onCameraError("Camera can not be started.");
      }
      if (this.startCallback != null) {
        startCallback.onFailure(CaptureError.ERROR, "Open Camera1 failed");
      }
    }
  }

  private void startPreviewOnCameraThread(int width, int height, int framerate) {
    checkIsOnCameraThread();
    // Returns quietly when capture stopped or no camera is open, so callers cannot tell this from
    // a reconfiguration.
    if (!capturing.get() || camera == null) {
      Trace.logError(TAG, "startPreviewOnCameraThread: Camera is stopped");
      return;
    }

    Camera.Parameters parameters = getParametersSafe(camera);
    if (parameters == null) {
      Trace.logError(TAG, "startPreviewOnCameraThread: getParametersSafe failed");
      return;
    }

    Trace.logInfo(TAG, "startPreviewOnCameraThread requested: " + width + "x" + height + "@" + framerate);
    // Runs before the format comparison, so zoom range and torch support are refreshed even when
    // the format does not change.
    cacheParameters(parameters);
    // Stored before any early return, so a later switch or foreground reset reuses the most recent
    // request.
    captureWidth = width;
    captureHeight = height;
    captureFps = framerate;

    List<CaptureFormat.FpsRange> fpsRanges =
        Camera1Helper.toCameraFormats(parameters.getSupportedPreviewFpsRange());
    Trace.logInfo(TAG, "Supported fps ranges: " + fpsRanges);
    // 映射到对应的帧率范围并获取最合理的帧率范围
    List<CaptureFormat.FpsRange> availableFpsRanges = new ArrayList<CaptureFormat.FpsRange>();
    // Camera fps ranges are in thousandths of a frame per second. For framerate 15, the filter
    // keeps [7500,30000] but not [7500,10000]. If no range reaches the request, every range is
    // passed to CapturerUtils.findClosestFpsRange.
    for (int i = 0; i < fpsRanges.size(); i++) {
      if (fpsRanges.get(i).max >= framerate * 1000) {
        availableFpsRanges.add(fpsRanges.get(i));
      }
    }
    if (availableFpsRanges.isEmpty()) {
      availableFpsRanges = fpsRanges;
    }
    Trace.logInfo(TAG, "Available fps ranges: " + availableFpsRanges);
    CaptureFormat.FpsRange fpsRange =
        CapturerUtils.findClosestFpsRange(availableFpsRanges, framerate);
    Trace.logInfo(TAG, "choose fps ranges: " + fpsRange);

    // preview size
    List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();
    // The chosen size is whatever CapturerUtils.findClosestSize picks from the supported list, and
    // it may differ from width x height.
    VideoResolution targetSize = CapturerUtils.findClosestSize(Camera1Helper.toCameraSizes(cameraSizes),
        width, height);
    Trace.logInfo(TAG, "supported preview sizes: " + sizesToString(cameraSizes));
    Trace.logInfo(TAG, "request preview size (" + width + "x" + height + "), choose (" + targetSize + ")");
    CaptureFormat captureFormat = new CaptureFormat("Camera1",
        targetSize.getWidth(), targetSize.getHeight(), fpsRange);
    // An equal format leaves the running preview, buffers and listener untouched.
    // stopCaptureOnCameraThread nulls captureFormat, so a freshly opened camera never takes this
    // shortcut.
    if (captureFormat.equals(this.captureFormat)) {
      return;
    }
    // 设置基础参数
    applyDefaultParameters(parameters);
    applyDeviceQuirks(parameters);

    // 设置帧率范围
    if (captureFormat.fpsRange.max > 0) {
      parameters.setPreviewFpsRange(captureFormat.fpsRange.min, captureFormat.fpsRange.max);
    }
    parameters.setPreviewSize(targetSize.getWidth(), targetSize.getHeight());

    // The pixel format is set only in byte mode, because texture mode never reads preview bytes.
    if (!mIsCapturingToTexture) {
      parameters.setPreviewFormat(captureFormat.getImageFormat());
    }

    // picture size
    List<Camera.Size> photoSizes = parameters.getSupportedPictureSizes();
    // The picture size uses the same closest-size pick, this time against the supported picture
    // sizes.
    targetSize = CapturerUtils.findClosestSize(Camera1Helper.toCameraSizes(photoSizes), width, height);
    parameters.setPictureSize(targetSize.getWidth(), targetSize.getHeight());
    Trace.logInfo(TAG, "supported picture sizes: " + sizesToString(photoSizes));
    Trace.logInfo(TAG, "request picture size (" + width + "x" + height + "), choose (" + targetSize + ")");

    // Clearing first means frames still in flight in old arrays are rejected by onPreviewFrame and
    // not re-queued.
    bufferMap.clear();
    // A non-null format means an earlier configuration is previewing on this camera. It is stopped
    // and its frame sink detached before parameters change.
    if (this.captureFormat != null) {
      camera.stopPreview();
      if (mIsCapturingToTexture) {
        mSurfaceTextureHelper.stopListening();
      } else {
        camera.setPreviewCallbackWithBuffer(null);
      }
    }

    Trace.logInfo(TAG, "Start capturing: " + captureFormat);
    // Assigned before setParameters. The catch resets it, so a failed format is never taken for
    // the running one.
    this.captureFormat = captureFormat;
    try {
      camera.setParameters(parameters);
    } catch (RuntimeException e) {
      // The preview is stopped at this point, so no format is running.
      this.captureFormat = null;
      throw e;
    }

    if (!mIsCapturingToTexture) {
      // Three buffers of getFrameSize bytes rotate between the camera and onPreviewFrame, which
      // hands each one back after delivery.
      int bufferSize = captureFormat.getFrameSize();
      ByteBuffer byteBuffer;
      for (int i = 0; i < 3; ++i) {
        byteBuffer = ByteBuffer.allocateDirect(bufferSize);
        camera.addCallbackBuffer(byteBuffer.array());
        bufferMap.put(byteBuffer.array(), byteBuffer);
      }
    }

    // The sink is registered before startPreview so the first frames reach it.
    camera.setDisplayOrientation(0);
    if (this.mIsCapturingToTexture) {
      this.addTextureListener();
    } else {
      this.setupPreviewCallback();
    }
    camera.startPreview();
    if (this.frameStats != null) {
      this.frameStats.stop();
    }
    // Each configuration gets fresh frame statistics, and the old collector is stopped.
    this.frameStats = new CameraStatistics(mCameraEventsHandler);
    Trace.logInfo(TAG, "Start capturing done");
  }

  private void addTextureListener() {
    mSurfaceTextureHelper.startListening(new TextureFrameListener(this));
  }

  private void setupPreviewCallback() {
    camera.setPreviewCallbackWithBuffer(new PreviewFrameCallback());
  }

  private void reportCaptureStats(long captureTime) {
    // Records profile events for every delivered frame: a capture duration, and the start of a
    // send summary for both the High and Base video types keyed by the frame timestamp.
    ProfileManager.getTracker().duration("duration", "capture_duration",
        "", 0);
    ProfileManager.getTracker().beginWithId("summary", "sdk_send",
        String.valueOf(SenderManager.VideoType.High.videoType()), String.valueOf(captureTime), 0);
    ProfileManager.getTracker().beginWithId("summary", "sdk_send",
        String.valueOf(SenderManager.VideoType.Base.videoType()), String.valueOf(captureTime), 0);

  }

  /**
   * 基于Camera.Parameters 设置最佳参数
   */
  private void applyDefaultParameters(Camera.Parameters parameters) {
    // flash
    List<String> flashModes = parameters.getSupportedFlashModes();
    // Each mode is applied only when the device lists it, since a supported-modes list can be
    // null.
    if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      Trace.logInfo(TAG, "set flash mode off");
    }
    // 白平衡
    List<String> awbModes = parameters.getSupportedWhiteBalance();
    if (awbModes != null && awbModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
      parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
      Trace.logInfo(TAG, "set white balance auto");
    }
    // 对焦
    List<String> amModes = parameters.getSupportedFocusModes();
    if (amModes != null) {
      // Continuous-video focus is preferred and auto focus is the fallback. If neither is listed,
      // the device's current mode stays.
      if (amModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        Trace.logInfo(TAG, "set focus mode continuous-video");
      } else if (amModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        Trace.logInfo(TAG, "set focus mode auto");
      }
    }
    // 抗闪烁
    List<String> abModes = parameters.getSupportedAntibanding();
    if (abModes != null && abModes.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
      parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
      Trace.logInfo(TAG, "set anti banding auto");
    }
    if (parameters.isVideoStabilizationSupported()) {
      parameters.setVideoStabilization(true);
      Trace.logInfo(TAG, "set video stabilization true");
    }

    String sceneAuto = "auto";
    List<String> sceneModes = parameters.getSupportedSceneModes();
    if (sceneModes != null) {
      // The scene mode is changed only when auto is supported and not already active.
      if (sceneModes.contains(sceneAuto) && !parameters.getSceneMode().equals(sceneAuto)) {
        parameters.setSceneMode(sceneAuto);
        Trace.logInfo("TAG", "set scene mode = " + sceneAuto);
      }
    }
  }

  private void applyDeviceQuirks(Camera.Parameters parameters) {
    // Only one manufacturer and model match gets these vendor keys set. Any exception is printed
    // and the remaining parameters still apply.
    if (Build.MANUFACTURER.equals("XTC") && Build.MODEL.contains("Z1S")) {
      try {
        parameters.set("contrast", "2");
        Trace.logInfo(TAG, "set contrast 2");
        parameters.set("saturation", "2");
        Trace.logInfo(TAG, "set saturation 2");
        parameters.set("brightness", "2");
        Trace.logInfo(TAG, "set brightness 2");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Blocks the caller for up to 3000 ms while the camera thread releases the device. After that,
   * stop is notified whether or not the release finished in time.
   */
  @Override
  public void stopCapture() throws InterruptedException {
    Trace.logInfo(TAG, "stopCapture");
    // Removed first, so no foreground reset can be posted during shutdown.
    ForegroundMonitor.getInstance().removeListener(foregroundListener);
    final CountDownLatch barrier = new CountDownLatch(1);
    // A failed post means capture was not running, and nothing is notified.
    if (!postToCameraThread(new StopCaptureTask(barrier))) {
      Trace.logError(TAG, "Calling stopCapture() for already stopped camera.");
      return;
    }
    // Cleared right after posting, so the queued stop still runs while later posts and incoming
    // frames are refused.
    this.capturing.compareAndSet(true, false);
    // On timeout the helper's thread is aborted and an error is reported, but the stop is still
    // notified below.
    if (!barrier.await(3000, TimeUnit.MILLISECONDS)) {
      Trace.logError(TAG, "Camera stop timeout");
      abortCameraThread();
      if (mCameraEventsHandler != null) {
        mCameraEventsHandler.onCameraError("Camera stop timeout");
      }
    }
    notifyCapturerStopped();
    // initialize must run again before the next startCapture.
    this.initialized = false;
    Trace.logInfo(TAG, "stopCapture done");
  }

  /**
   * With stopHandler true this is a full stop: capturing is cleared, every runnable posted with
   * this token is removed (retries, zoom, pending switch), and the switch flag is reset. Switches
   * and foreground resets pass false to keep capture alive.
   */
  private void stopCaptureOnCameraThread(boolean stopHandler) {
    checkIsOnCameraThread();
    Trace.logInfo(TAG, "stopCaptureOnCameraThread");
    bufferMap.clear();
    if (stopHandler) {
      capturing.set(false);
      mSurfaceTextureHelper.removeCallbacks(this);
      synchronized (switchLock) {
        switchPending = false;
      }
    }
    mSurfaceTextureHelper.stopListening();

    Trace.logInfo(TAG, "Stop preview.");
    if (camera != null) {
      // Errors while stopping the preview are only logged, so the device is still released below.
      try {
        camera.stopPreview();
        camera.setPreviewCallbackWithBuffer(null);
        camera.setPreviewTexture(null);
      } catch (Exception e) {
        Trace.logError(TAG, "stopPreview failed " + e.getMessage());
      }
    }
    // Nulled so the next startPreviewOnCameraThread configures the new device even with an
    // identical format.
    captureFormat = null;

    resetCaptureState();

    Trace.logInfo(TAG, "Release camera.");
    if (meteringController != null) {
      meteringController.release();
      meteringController = null;
    }
    if (camera != null) {
      camera.release();
      camera = null;
    }
    if (frameStats != null) {
      frameStats.stop();
      frameStats = null;
    }
    if (mCameraEventsHandler != null) {
      mCameraEventsHandler.onCameraClosed();
    }
    Trace.logInfo(TAG, "stopCaptureOnCameraThread done");
  }

  private boolean postToCameraThread(final Runnable runnable) {
    return postToCameraThreadDelayed(0, runnable);
  }

  private boolean postToCameraThreadDelayed(int delayMs, final Runnable runnable) {
    // Posting with this as the token is what lets removeCallbacks(this) cancel every pending task.
    // The delay is added to uptimeMillis.
    return capturing.get() && mSurfaceTextureHelper.postAtTime(runnable, this, SystemClock.uptimeMillis() + delayMs);
  }

  private void checkIsOnCameraThread() {
    mSurfaceTextureHelper.checkIsOnHandlerThread();
  }

  private void abortCameraThread() {
    mSurfaceTextureHelper.abort();
  }

  private void resetCaptureState() {
    zoom = 0;
    maxZoom = 0;
    torchSupported = false;
  }

  private void notifyCapturerStarted(final boolean success) {
    if (capturerObserver != null) {
      capturerObserver.onCapturerStarted(success);
    }
  }

  private void notifyCapturerStopped() {
    if (capturerObserver != null) {
      capturerObserver.onCapturerStopped();
    }
  }

  private ForegroundMonitor.ForegroundListener foregroundListener = new ForegroundMonitor.ForegroundListener() {
    @Override
    public void onForegroundChanged(boolean foreground) {
      appInForeground = foreground;
      // Reacts only when the app comes to the foreground and an error was flagged.
      if (foreground && cameraErrorPending.getAndSet(false)) {
        postToCameraThread(new CameraStateTask());
      }
    }

    // Runs on the camera thread through CameraStateTask. It resets the retry count, releases the
    // device without clearing capturing, and reopens with the stored size and rate.
    final void resetCameraOnForeground() {
      openRetries = 0;
      stopCaptureOnCameraThread(false);
      startCaptureOnCameraThread(captureWidth, captureHeight, captureFps);
    }

    final class CameraStateTask implements Runnable {
      @Override
      public void run() {
        resetCameraOnForeground();
      }
    }
  };

  private void cacheParameters(Camera.Parameters parameters) {
    // maxZoom keeps its previous value when zoom is unsupported, and torch support is recomputed
    // on every call.
    if (parameters.isZoomSupported()) {
      maxZoom = parameters.getMaxZoom();
    }
    List<String> flashModes = parameters.getSupportedFlashModes();
    if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
      torchSupported = true;
    } else {
      torchSupported = false;
    }
  }

  /*
   * Utils
   */

  private static String sizesToString(List<Camera.Size> sizes) {
    // Builds text like [640x480, 1280x720]; an empty list gives [].
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    int count = sizes.size();
    for (int i = 0; i < count; ++i) {
      Camera.Size size = sizes.get(i);
      builder.append(size.width).append("x").append(size.height);
      if (i != count - 1) {
        builder.append(", ");
      }
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * Returns null for a null camera or when getParameters throws, so callers check for null instead
   * of catching.
   */
  private static Camera.Parameters getParametersSafe(Camera camera) {
    Camera.Parameters parameters = null;
    if (camera != null) {
      try {
        parameters = camera.getParameters();
      } catch (Exception e) {
        Trace.logError(TAG, "getParametersSafe failed, " + e.getMessage());
        parameters = null;
      }
    }
    return parameters;
  }

  //设备判断 for self camera
  private static boolean isFrontCamera(String cameraName) {
    // A name that does not parse as an integer is logged and treated as not front-facing.
    try {
      int cameraId = Integer.parseInt(cameraName);
      return Camera1Helper.isFrontCamera(cameraId);
    } catch (Exception e) {
      Trace.logError("GenericCameraVideoCapturer", "unknown camera");
    }
    return false;
  }

  @Override
  public void onResult(CaptureCallback callback) {
    this.startCallback = callback;
  }

  /**
   * Delayed retry after a failed open. Unlike StateUpdateTask, it keeps openRetries, so only one
   * retry happens.
   */
  final class ParamsApplyTask implements Runnable {
    private int width, height, framerate;

    public ParamsApplyTask(int width, int height, int framerate) {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
    }

    @Override
    public void run() {
      retryStartCapture(width, height, framerate);
    }
  }

  /**
   * Carries a zoom factor to setZoomOnCameraThread.
   */
  final class IntTask implements Runnable {
    int factor;

    public IntTask(int factor) {
      this.factor = factor;
    }

    @Override
    public void run() {
      setZoomOnCameraThread(factor);
    }
  }

  /**
   * Carries a changeCaptureFormat request to the camera thread.
   */
  final class ParamsUpdateTask implements Runnable {
    int width, height, framerate;

    public ParamsUpdateTask(int width, int height, int framerate) {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
    }

    @Override
    public void run() {
      changeFormatOnCameraThread(width, height, framerate);
    }
  }

  /**
   * The initial start posted by startCapture. It goes through startCaptureForFormat, which resets
   * the retry count.
   */
  final class StateUpdateTask implements Runnable {
    private int width, height, framerate;

    public StateUpdateTask(int width, int height, int framerate) {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
    }

    @Override
    public void run() {
      startCaptureForFormat(width, height, framerate);
    }
  }

  /**
   * Forwards device errors to onCameraError2.
   */
  private final class CameraErrorCallback implements Camera.ErrorCallback {
    private Camera1Capturer capturer;

    public CameraErrorCallback(Camera1Capturer capturer) {
      this.capturer = capturer;
    }

    @Override
    public void onError(int error, Camera camera) {
      capturer.onCameraError2(error, camera);
    }
  }

  /**
   * Forwards texture frames to the capturer's onTextureFrame.
   */
  private final class TextureFrameListener implements SurfaceTextureHelper.TextureFrameListener {
    private Camera1Capturer capturer;

    public TextureFrameListener(Camera1Capturer capturer) {
      this.capturer = capturer;
    }

    @Override
    public void onTextureFrame(int oesTextureId, float[] transformMatrixArray, long timestampNs) {
      capturer.onTextureFrame(oesTextureId, transformMatrixArray, timestampNs);
    }
  }

  /**
   * Forwards byte-array preview frames to the outer onPreviewFrame.
   */
  final class PreviewFrameCallback implements Camera.PreviewCallback {
    @Override
    public void onPreviewFrame(byte[] data, Camera callbackCamera) {
      Camera1Capturer.this.onPreviewFrame(data, callbackCamera);
    }
  }

  /**
   * Carries the latch that stopCapture waits on.
   */
  final class StopCaptureTask implements Runnable {
    private CountDownLatch barrier;

    public StopCaptureTask(CountDownLatch barrier) {
      this.barrier = barrier;
    }

    @Override
    public void run() {
      stopCaptureAndCountDown(barrier);
    }
  }

  /**
   * Carries the requested torch state to setTorch.
   */
  final class SetFlashTask implements Runnable {
    private boolean state;

    public SetFlashTask(boolean isOn) {
      this.state = isOn;
    }

    @Override
    public void run() {
      setTorch(state);
    }
  }

  /**
   * Completes a switch accepted by switchCamera.
   */
  final class NoArgTask implements Runnable {
    @Override
    public void run() {
      finishCameraSwitch();
    }
  }

  /**
   * Server death is only reported. Eviction always flags a reopen, and an unknown error flags one
   * only while the app is in the background. Every error also reaches the events handler and
   * startCallback.onFailure.
   */
  final void onCameraError2(int errorId, Camera camera) {
    String errorMessager;
    if (errorId == Camera.CAMERA_ERROR_SERVER_DIED) {
      errorMessager = "Camera server died!";
    } else if (errorId == Camera.CAMERA_ERROR_EVICTED) {
      errorMessager = "Camera error: " + errorId;
      cameraErrorPending.set(true);
    } else {
      if (!appInForeground && errorId == Camera.CAMERA_ERROR_UNKNOWN) {
        cameraErrorPending.set(true);
      }
      errorMessager = "Camera error: " + errorId;
    }
    Trace.logError(TAG, errorMessager);
    if (mCameraEventsHandler != null) {
      mCameraEventsHandler.onCameraError(errorMessager);
    }
    if (startCallback != null) {
      startCallback.onFailure(CaptureError.ERROR, errorMessager);
    }
  }

  /**
   * The countdown comes after the full release, so stopCapture's wait covers the whole teardown.
   */
  final void stopCaptureAndCountDown(CountDownLatch barrier) {
    stopCaptureOnCameraThread(true);
    barrier.countDown();
  }

  final void onPreviewFrame(byte[] data, Camera callbackCamera) {
    checkIsOnCameraThread();
    if (!capturing.get()) {
      Trace.logError(TAG, "onPreviewFrame: Camera is stopped");
      return;
    }
    // A frame from any Camera other than the current one throws.
    if (camera != callbackCamera) {
      throw new RuntimeException("Unexpected camera in callback!");
    }
    // Arrays from an earlier format are not in the map, so they are dropped and not re-queued.
    ByteBuffer byteBuffer = bufferMap.get(data);
    if (byteBuffer == null) {
      Trace.logError(TAG, "buffer data is not in queue buffer ,  config :" + captureFormat);
      return;
    }
    if (mCameraEventsHandler != null && !firstFrameReported) {
      mCameraEventsHandler.onFirstFrameAvailable();
      firstFrameReported = true;
    }
    // Dimensions come from captureFormat and rotation from cameraInfo.orientation. The timestamp
    // is elapsedRealtime in milliseconds.
    JavaNV21Buffer nv21Buffer =
        JavaNV21Buffer.wrap(data, captureFormat.width, captureFormat.height);
    VideoFrame frame = new VideoFrame(nv21Buffer, cameraInfo.orientation, SystemClock.elapsedRealtime());
    reportCaptureStats(frame.getTimestampMs());
    frameStats.onFrame();
    if (capturerObserver != null) {
      // The rate is passed as whole fps, so a range max of 30000 gives 30.
      capturerObserver.onFrameCaptured(frame, captureFormat.fpsRange.max / 1000, Camera1Helper.isFrontFacing(cameraInfo));
    }
    // The array goes back to the camera only after the observer returns, and the camera may refill
    // it afterwards.
    callbackCamera.addCallbackBuffer(data);
    frame.release();
  }

  final void onTextureFrame(int oesTextureId, float[] transformMatrixArray, long timestampNs) {
    checkIsOnCameraThread();
    // The texture frame is returned even when dropped, which lets the helper deliver the next
    // frame.
    if (!capturing.get()) {
      Trace.logError(TAG, "Texture frame captured but camera is no longer running.");
      mSurfaceTextureHelper.returnTextureFrame();
      return;
    }

    if (mCameraEventsHandler != null && !firstFrameReported) {
      mCameraEventsHandler.onFirstFrameAvailable();
      firstFrameReported = true;
    }

    Matrix transformMatrix = RenderCommon.toAndroidMatrix(transformMatrixArray);

    // The release runnable returns the texture frame to the helper once this buffer is released.
    final NV21TextureBuffer oesTextureBuffer =
        new NV21TextureBuffer(captureFormat.width, captureFormat.height,
            VideoFrame.TextureBuffer.Type.OES, oesTextureId,
            transformMatrix, mSurfaceTextureHelper, new Runnable() {
          @Override
          public void run() {
            mSurfaceTextureHelper.returnTextureFrame();
          }
        });

    VideoFrame cameraFrame;
    // Front-facing frames are transformed with the third argument true, back-facing frames with
    // false.
    if (Camera1Helper.isFrontFacing(cameraInfo)) {
      cameraFrame = new VideoFrame(
          NV21TextureBuffer.transform(oesTextureBuffer, false, true, 0),
          cameraInfo.orientation, SystemClock.elapsedRealtime());
    } else {
      cameraFrame = new VideoFrame(
          NV21TextureBuffer.transform(oesTextureBuffer, false, false, 0),
          cameraInfo.orientation, SystemClock.elapsedRealtime());
    }
    reportCaptureStats(cameraFrame.getTimestampMs());
    frameStats.onFrame();
    if (capturerObserver != null) {
      capturerObserver.onFrameCaptured(cameraFrame, captureFormat.fpsRange.max / 1000, Camera1Helper.isFrontFacing(cameraInfo));
    }

    // Both the source buffer and the frame are released after the observer returns.
    oesTextureBuffer.release();
    cameraFrame.release();
  }

  final void startCaptureForFormat(int width, int height, int framerate) {
    // Clears the open-failure count before the first open.
    this.openRetries = 0;
    startCaptureOnCameraThread(width, height, framerate);
  }

  /**
   * Keeps openRetries, so this second attempt is the last one.
   */
  final void retryStartCapture(int width, int height, int framerate) {
    startCaptureOnCameraThread(width, height, framerate);
  }

  /**
   * Reports done with the facing from cameraInfo, which belongs to the newly opened camera when
   * the reopen succeeded.
   */
  final void finishCameraSwitch() {
    switchCameraOnCameraThread();
    synchronized (switchLock) {
      switchPending = false;
    }
    if (mCameraSwitchHandler != null) {
      mCameraSwitchHandler.onCameraSwitchDone(Camera1Helper.isFrontFacing(cameraInfo));
    }
  }

  /**
   * Torch support is checked again against live parameters. A setParameters failure is only
   * logged.
   */
  final void setTorch(boolean on) {
    Camera.Parameters parameters = getParametersSafe(camera);
    if (camera == null || parameters == null) {
      return;
    }
    List<String> flashModes = parameters.getSupportedFlashModes();
    if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
      parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
      try {
        camera.setParameters(parameters);
      } catch (Exception e) {
        Trace.logWarn(TAG, "setFlash failed " + e);
      }
    } else {
      Trace.logWarn(TAG, "setFlash failed: not supported torch flash");
    }
  }

  /**
   * Clamps into 0..maxZoom: with maxZoom 30, a factor of 45 becomes 30 and -3 becomes 0. zoom is
   * updated even if setParameters then fails.
   */
  final void setZoomOnCameraThread(int factor) {
    Camera.Parameters parameters = getParametersSafe(camera);
    if (camera == null || parameters == null) {
      return;
    }
    try {
      if (parameters.isZoomSupported()) {
        zoom = factor;
        if (zoom > maxZoom) {
          zoom = maxZoom;
        } else if (zoom < 0) {
          zoom = 0;
        }
        parameters.setZoom(zoom);
      } else {
        Trace.logWarn(TAG, "setZoom failed: not supported");
        return;
      }
      try {
        camera.setParameters(parameters);
      } catch (Exception e) {
        Trace.logWarn(TAG, "setZoom failed: " + e);
      }
    } catch (Exception e) {
      Trace.logWarn(TAG, "setZoom failed: " + e);
      e.printStackTrace();
    }
  }

  /**
   * Reconfigures the already open camera. It does nothing when capture is stopped or the new
   * format equals the running one.
   */
  final void changeFormatOnCameraThread(int width, int height, int framerate) {
    try {
      // Any failure is logged and reported to the events handler.
      startPreviewOnCameraThread(width, height, framerate);
    } catch (Exception e) {
      Trace.logError(TAG, "changeCaptureFormat failed " + e.getMessage());
      if (mCameraEventsHandler != null) {
        mCameraEventsHandler.onCameraError("Camera format can not be changed.");
      }
    }
  }
}
