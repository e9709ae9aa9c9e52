/*
 * Counts preview frames and, every 2000 ms on the handler's looper, logs the frame rate and resets
 * the count. An empty window raises a freeze count, and two empty windows in a row report a camera
 * failure to the listener and end the periodic check. onFrame throws unless it runs on that same
 * looper thread.
 */
package com.netease.nrtc.video.camera.focus;

import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.camera.BaseCameraCapturer.CapturerCallback;

final class CameraStatistics {
    private final Runnable statsTask = new Runnable() {
        @Override
        public final void run() {
            // Scales the 2000 ms window to a per-second rate: 50 frames gives 25.
            int fps = Math.round((CameraStatistics.this.frameCount * 1000.0f) / 2000.0f);
            Trace.info("CameraStatistics_J", "Camera fps: " + fps + ".");
            if (CameraStatistics.this.frameCount == 0) {
                CameraStatistics.this.freezeCount++;
                // Two consecutive empty windows give 4000 >= 4000; with a null listener the task
                // keeps rescheduling instead.
                if (2000 * CameraStatistics.this.freezeCount >= 4000 && CameraStatistics.this.listener != null) {
                    Trace.error("CameraStatistics_J", "Camera freezed.");
                    CameraStatistics.this.listener.onError("Camera failure.");
                    return;
                }
            } else {
                CameraStatistics.this.freezeCount = 0;
            }
            CameraStatistics.this.frameCount = 0;
            CameraStatistics.this.handler.postDelayed(this, 2000);
        }
    };
    Handler handler;
    int frameCount;
    int freezeCount;
    final CapturerCallback listener;

    CameraStatistics(CapturerCallback listener) {
        this.listener = listener;
        this.frameCount = 0;
        this.freezeCount = 0;
        this.handler = new Handler(Looper.myLooper());
        this.handler.postDelayed(this.statsTask, 2000);
    }

    final void onFrame() {
        if (Thread.currentThread() != this.handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
        this.frameCount++;
    }

    public final void stop() {
        this.handler.removeCallbacks(this.statsTask);
    }
}
