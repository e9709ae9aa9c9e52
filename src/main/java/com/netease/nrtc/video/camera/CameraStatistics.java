/*
 * Watches camera frame delivery on the thread that constructs it. onFrame increments a counter,
 * and a Runnable posted every 2000 ms on the same looper reads and resets that counter. Every 30th
 * period, starting with the first, it logs the frame rate. When two consecutive periods pass with
 * no frames and a listener exists, it reports a freeze once and stops rescheduling itself. stop
 * removes the pending check.
 */
package com.netease.nrtc.video.camera;

import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.capture.BaseCameraCapturer.CameraEventsListener;

class CameraStatistics {
    /**
     * 4000 ms of no frames is two consecutive empty 2000 ms periods.
     */
    private static final int CAMERA_FREEZE_REPORT_TIMEOUT_MS = 4000;
    private static final int CAMERA_OBSERVER_PERIOD_MS = 2000;
    /**
     * Used as the log interval in periods: 30 periods of 2000 ms means one fps line a minute.
     */
    private static final int CAMERA_RESTART_TIME = 30;

    private final CameraEventsListener eventsListener;

    private Handler handler;
    private int freezeCount;
    private int frameCount;
    /**
     * All counters are touched only on the handler's looper thread, which is why they need no
     * synchronization.
     */
    private final Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            if (CameraStatistics.this.reportCounter++ % CameraStatistics.CAMERA_RESTART_TIME == 0) {
                // This converts frames per 2000 ms window into frames per second. For example, 50
                // frames give 25 fps.
                int cameraFps = Math.round((CameraStatistics.this.frameCount * 1000.0f) / 2000.0f);
                Trace.logInfo("CameraStatistics_J", "Camera fps: " + cameraFps + ".");
            }
            if (CameraStatistics.this.frameCount == 0) {
                ++CameraStatistics.this.freezeCount;
                // freezeCount reaches 2 after two empty periods, so 2 * 2000 >= 4000. Returning
                // without posting again ends monitoring for good. Without a listener, counting and
                // rescheduling continue instead.
                if (CameraStatistics.this.freezeCount * 2000 >= CameraStatistics.CAMERA_FREEZE_REPORT_TIMEOUT_MS && CameraStatistics.this.eventsListener != null) {
                    Trace.logError("CameraStatistics_J", "Camera freezed.");
                    CameraStatistics.this.eventsListener.onCameraFreezed("Camera failure.");
                    return;
                }
            } else {
                // A single frame resets the streak, so only consecutive empty periods count as a
                // freeze.
                CameraStatistics.this.freezeCount = 0;
            }
            CameraStatistics.this.frameCount = 0;
            CameraStatistics.this.handler.postDelayed(this, CAMERA_OBSERVER_PERIOD_MS);
        }
    };
    private int reportCounter;

    CameraStatistics(CameraEventsListener cameraEventsListener) {
        this.eventsListener = cameraEventsListener;
        this.frameCount = 0;
        this.freezeCount = 0;
        this.reportCounter = 0;
        // Binds to the calling thread's looper, so construction must happen on a thread that has
        // one, and onFrame must later be called there too.
        this.handler = new Handler(Looper.myLooper());
        this.handler.postDelayed(this.reportRunnable, CAMERA_OBSERVER_PERIOD_MS);
    }

    /**
     * Enforces that onFrame runs on the looper thread that also runs the report Runnable.
     */
    private void checkThread() {
        if (Thread.currentThread() != this.handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    void onFrame() {
        checkThread();
        this.frameCount++;
    }

    /**
     * Only cancels the next scheduled check. Frames counted afterwards are not reported.
     */
    public void stop() {
        this.handler.removeCallbacks(this.reportRunnable);
    }
}
