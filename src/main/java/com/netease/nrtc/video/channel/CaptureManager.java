/*
 * Manages one video capturer and feeds its frames to a subclass. setCapturer installs the capturer
 * and a shared SurfaceTextureHelper, start records the output and capture sizes and starts
 * capture, and the observer then sets the started flag and hands each frame, rebased in time and
 * optionally dumped to a y4m file, to processFrame. captureLock orders setting, starting, stopping
 * and releasing; formatLock guards the size fields; dumpLock guards the dump file. Lock order is
 * formatLock then captureLock (updateFormat) and captureLock then dumpLock (stopCapturing).
 * Release happens through registerReleaser, which runs releaseAll on the thread the given strategy
 * provides.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.monitor.CameraMonitor;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.NrtcMiscUtils;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.utility.video.VideoFrameHandler;
import com.netease.nrtc.video.FpsController;
import com.netease.nrtc.video.capture.BaseCameraCapturer;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CaptureManager {
    private static final String TAG = "CaptureManager";

    /**
     * Also taken by isNotCamera(), changeFormat, setCapturer and releaseAll, so capturer and
     * isNotCamera are read and replaced only under it.
     */
    private final Object captureLock = new Object();// 用于串行化视频采集过程，保证start和stop顺序
    private final Object formatLock = new Object();

    /**
     * Written under captureLock, but start and getCapturerName read it without the lock.
     */
    private IVideoCapturer capturer;
    private FpsController monitor;
    /**
     * Set only by the capturer observer callbacks and cleared by stopCapturing; start itself never
     * sets it, so isCapturing stays false until the capturer reports it has started.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    /**
     * width/height hold the output size; captureWidth/captureHeight/captureFps hold the size and
     * rate asked of the capturer; all are guarded by formatLock.
     */
    private int width;
    private int height;
    private int captureWidth;
    private int captureHeight;
    private int captureFps;

    /**
     * Starts true, so changeFormat does nothing until a camera capturer is set.
     */
    private boolean isNotCamera = true;
    private SurfaceTextureHelper surfaceHelper;
    private final ReceiverConfig listener;
    //add for LocalYuv Dump
    private VideoFrameHandler yuvDumper = null;
    private final Object dumpLock = new Object();
    private int dumpWidth;
    private int dumpHeight;

    CaptureManager(final ReceiverConfig listener) {
        this.listener = listener;
        this.monitor = new FpsController("CaptureManager");
    }

    void stopMonitor() {
        monitor.resetReportMultiplier();
    }

    /**
     * Returns 0 on success and -1 when capture is running or the capturer is null. The helper is
     * created once and reused for later capturers until releaseAll disposes it.
     */
    public int setCapturer(IVideoCapturer capturer) {
        synchronized (captureLock) {
            if (!isCapturing() && capturer != null) {
                this.capturer = capturer;

                if (this.capturer instanceof BaseCameraCapturer) {
                    ((BaseCameraCapturer) this.capturer).registerEventsHandler(cameraEventsHandler, cameraSwitchHandler);
                }

                if (surfaceHelper == null) {
                    surfaceHelper = createSurfaceTextureHelper();
                }

                // reset
                isNotCamera = !BaseCameraCapturer.class.isInstance(capturer);
                if (isNotCamera) {
                    CameraMonitor.report(CameraMonitor.CUSTOM_CAPTURER);
                }
                return 0;
            } else {
                Trace.logError(TAG, "video capturer is capturing, please stop preview before set a new one!");
                return -1;
            }
        }
    }

    protected abstract SurfaceTextureHelper createSurfaceTextureHelper();

    public abstract long getSourceId();

    boolean isCapturing() {
        return this.started.get();
    }

    public void stop() {
        stopCapturing();
    }

    private void stopCapturing() {
        Trace.logInfo(TAG, "stop");
        synchronized (captureLock) {
            if (capturer == null) {
                Trace.logError(TAG, "stopSend : capturer is null, may not set or has stopped");
            } else {
                // The capturer is disposed even when stopCapture throws, and the flag is cleared
                // even with no capturer, so a later start is not blocked.
                try {
                    capturer.stopCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                    Trace.logError(TAG, "stop video capture error: " + e.getMessage());
                }
                capturer.dispose();
            }
            started.compareAndSet(true, false);

            // Nested inside captureLock; dumpFrame takes only dumpLock, so the two never wait on
            // each other in reverse order.
            synchronized (dumpLock) {
                if (yuvDumper != null) {
                    yuvDumper.close();
                    yuvDumper = null;
                }
            }
        }
    }

    boolean isNotCamera() {
        synchronized (captureLock) {
            return isNotCamera;
        }
    }

    /**
     * Only camera capturers are reformatted. isNotCamera() takes captureLock and releases it
     * before captureLock is taken again here, as Java monitors are reentrant anyway.
     */
    private void changeFormat(int width, int height, int fps) {
        if (isNotCamera()) {
            return;
        }
        synchronized (captureLock) {
            if (capturer == null) {
                Trace.logError(TAG, "changeCaptureFormat : Capturer is null!");
                return;
            }
            capturer.changeCaptureFormat(width, height, fps);
        }
    }

    void setMonitorInterval(int fps) {
        this.monitor.setTargetFrameRate(fps);
    }

    private int getMonitorValue() {
        return monitor.getControlledFps();
    }

    int getMonitorStats() {
        return monitor.getTargetFps();
    }

    void resetMonitor() {
        monitor.recordFrame();
    }

    boolean isMonitorActive() {
        return monitor.shouldDrop();
    }

    public void startMonitor() {
        monitor.onDropByBuffer();
    }

    void pauseMonitor() {
        monitor.onDropByFps();
    }

    /**
     * sizeChanged is an out parameter whose first element must exist; it compares the new output
     * size with the previous one, not the capture size. For example, 640x480 stored and 640x360
     * passed sets it true even if the capture size is unchanged.
     */
    void updateFormat(int width, int height, int captureWidth, int captureHeight, int captureFps, boolean[] sizeChanged) {
        boolean changed;
        synchronized (formatLock) {
            this.changeFormat(captureWidth, captureHeight, captureFps);
            changed = this.width != width || this.height != height;

            this.width = width;
            this.height = height;
            this.captureWidth = captureWidth;
            this.captureHeight = captureHeight;
            this.captureFps = captureFps;
        }
        sizeChanged[0] = changed;
    }

    /**
     * A zero width or height falls back to the stored output size, e.g. 0x720 returns the stored
     * 640x480; the rate comes from the FpsController, not from captureFps.
     */
    VideoFormat getFormat(int width, int height) {
        if (width * height == 0) {
            synchronized (formatLock) {
                width = this.width;
                height = this.height;
            }
        }
        int fps = getMonitorValue();

        return new VideoFormat(width, height, fps);
    }

    VideoFormat getCurrentFormat() {
        synchronized (formatLock) {
            return new VideoFormat(width, height, captureFps);
        }
    }

    VideoFormat getCaptureFormat() {
        synchronized (formatLock) {
            return new VideoFormat(captureWidth, captureHeight, captureFps);
        }
    }

    /**
     * Holds formatLock while getCurrentFormat takes it again, which is allowed because the lock is
     * reentrant; only the Base type is scaled, every other type gets the current format.
     */
    VideoFormat getFormatByType(SenderManager.VideoType type) {
        synchronized (formatLock) {
            VideoFormat format = getCurrentFormat();
            switch (type) {
                case Base:
                    return NrtcMiscUtils.scaleResolution(format);
            }
            return format;
        }
    }

    public void start(Context context, int width, int height, int captureWidth, int captureHeight, int captureFps) {
        if (capturer == null) {
            Trace.logError(TAG, "start failed, capturer has not set yet!");
            return;
        }

        // Only a running capture is refused here; the capture itself is started in the later
        // captureLock block, after the sizes are stored.
        synchronized (captureLock) {
            if (isCapturing()) {
                Trace.logError(TAG, "startSend : Capturer is running!");
                return;
            }
        }

        synchronized (formatLock) {
            this.width = width;
            this.height = height;
            this.captureWidth = captureWidth;
            this.captureHeight = captureHeight;
            this.captureFps = captureFps;
        }

        boolean result = true;
        synchronized (captureLock) {
            if (capturer != null) {
                try {
                    capturer.initialize(context, surfaceHelper, capturerObserver);
                    capturer.startCapture(captureWidth, captureHeight, captureFps);
                } catch (Exception e) {
                    result = false;
                    Trace.logError(TAG, e.getMessage());
                }
            }
            // On failure the listener hears false directly and the monitor is left untouched; on
            // success the listener waits for onCapturerStarted.
            if (!result) {
                if (listener != null) {
                    listener.onVideoCapturerStarted(false);
                }
                return;
            }
        }

        // The monitor's target rate follows the requested capture rate, so it is set only after
        // capture starts without throwing.
        this.setMonitorInterval(captureFps);
        this.monitor.resetWindow();
    }

    /**
     * Handed to the capturer in start; its callbacks are the only place the started flag becomes
     * true.
     */
    private IVideoCapturer.VideoCapturerObserver capturerObserver = new IVideoCapturer.VideoCapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            CaptureManager.this.started.set(success);
            Trace.logInfo(TAG, "onCapturerStarted -> " + success);
            if (listener != null) {
                listener.onVideoCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            CaptureManager.this.started.set(false);
            Trace.logInfo(TAG, "onCapturerStopped");
            if (listener != null) {
                listener.onVideoCapturerStopped();
            }
        }

        @Override
        public int onFrameCaptured(VideoFrame frame, int consumerId, boolean localSource) {
            // yuv dump
            if (EngineGlobals.connected) {
                dumpFrame(frame, consumerId);
            }
            // Rebases the timestamp on EngineGlobals.startTime and wraps the same buffer and
            // rotation in a new frame, e.g. a frame at 5000 ms with startTime 1000 is passed on at
            // 4000 ms.
            long timestampMs = frame.getTimestampMs() - EngineGlobals.startTime;
            VideoFrame nFrame = new VideoFrame(frame.getBuffer(), frame.getRotation(), timestampMs);
            return CaptureManager.this.processFrame(nFrame, consumerId, localSource);
        }
    };

    protected abstract int processFrame(VideoFrame frame, int consumerId, boolean isPreview);

    // camera event handlers
    private BaseCameraCapturer.CameraEventsListener cameraEventsHandler = new BaseCameraCapturer.CameraEventsListener() {
        @Override
        public void onCameraError(String error) {
            Trace.logInfo(TAG, "onCamera Error :" + error);
            if (listener != null) {
                listener.onVideoDeviceEvent(getSourceId(), 2, error);
            }
        }

        @Override
        public void onCameraFreezed(String freezeType) {
            Trace.logInfo(TAG, "onCameraFreezed :" + freezeType);
            if (listener != null) {
                listener.onVideoDeviceEvent(getSourceId(), 3, freezeType);
            }
        }

        @Override
        public void onCameraOpening(String cameraName) {
            Trace.logInfo(TAG, "onCameraOpening :" + cameraName);
            if (listener != null) {
                listener.onVideoDeviceEvent(getSourceId(), 1, cameraName);
            }
        }

        @Override
        public void onFirstFrameAvailable() {
            if (listener != null) {
                listener.onVideoDeviceEvent(getSourceId(), 5, "open success");
            }
        }

        @Override
        public void onCameraClosed() {
            Trace.logInfo(TAG, "onCameraClosed");
            if (listener != null) {
                listener.onVideoDeviceEvent(getSourceId(), 4, "");
            }
        }
    };

    /**
     * Switch results use their own codes; a successful switch passes the front-camera flag as
     * "true" or "false".
     */
    private BaseCameraCapturer.CameraSwitchListener cameraSwitchHandler = new BaseCameraCapturer.CameraSwitchListener() {
        @Override
        public void onCameraSwitchDone(final boolean isFrontCam) {
            Trace.logInfo(TAG, "onCameraSwitchDone :" + "front=" + isFrontCam);
            if (listener != null) {
                listener.onVideoDeviceEvent(getSourceId(), 10, Boolean.toString(isFrontCam));
            }
        }

        @Override
        public void onCameraSwitchError(final String msg) {
            Trace.logInfo(TAG, "onCameraSwitchError :" + msg);
            if (listener != null) {
                listener.onVideoDeviceEvent(getSourceId(), 11, msg);
            }
        }
    };

    /**
     * The consumer id arrives as rate and is used both in the file name and as the handler's rate
     * argument.
     */
    private void dumpFrame(VideoFrame frame, int rate) {
        if (frame == null)
            return;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        // Sizes are swapped for 90 and 270 degree rotations, so a 640x480 frame at rotation 90 is
        // dumped as 480x640 into local_yuv_480_640_<rate>.y4m.
        int orientedWidth = (rotation % 180 == 0) ? width : height;
        int orientedHeight = (rotation % 180 == 0) ? height : width;

        synchronized (dumpLock) {
            // A size change closes the current file so that the next frame opens a new file named
            // for the new size.
            if (orientedWidth != dumpWidth || orientedHeight != dumpHeight) {
                if (yuvDumper != null) {
                    yuvDumper.close();
                    yuvDumper = null;
                }
                dumpWidth = orientedWidth;
                dumpHeight = orientedHeight;
            }

            if (yuvDumper == null) {
                String fileName = "local_yuv_" + dumpWidth + "_" + dumpHeight + "_" + rate + ".y4m";
                try {
                    // If the file cannot be created the frame is skipped, and creation is tried
                    // again on the next frame.
                    yuvDumper = new VideoFrameHandler("sdcard/" + fileName, dumpWidth, dumpHeight, rate, null);
                } catch (IOException e) {
                    Trace.logError(TAG, "create local yuv dump file error:" + e);
                }
            }
            if (yuvDumper != null) {
                yuvDumper.writeFrame(frame);
            }
        }
    }

    /**
     * The release runs on whatever thread the strategy chooses, so the caller does not wait for
     * capture to stop.
     */
    public void registerReleaser(ThreadStrategyProvider.ThreadStrategy provider) {
        provider.execute(new ReleaseTask2(this));
    }

    /**
     * Stops capture first, then drops the capturer and disposes the shared helper, so a later
     * setCapturer must create a new helper.
     */
    private void releaseAll() {
        stopCapturing();
        synchronized (captureLock) {
            capturer = null;
            if (surfaceHelper != null) {
                surfaceHelper.dispose();
                surfaceHelper = null;
            }
        }
    }

    String getCapturerName() {
        // Read once into a local so the null check and getName see the same reference without
        // taking captureLock.
        IVideoCapturer cap = capturer;
        if (cap == null) {
            return "";
        }
        return cap.getName();
    }

    final void release() {
        releaseAll();
    }
}
