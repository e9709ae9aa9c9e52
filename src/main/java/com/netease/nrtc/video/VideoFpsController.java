/*
 * Estimates the current frame rate from recent frame times and caps it at a target rate.
 * getControlledFps records the current time as a frame, recomputes fps over the last two seconds,
 * and returns the smaller of the target and the rounded rate.
 */
package com.netease.nrtc.video;

import android.os.SystemClock;

import com.netease.nrtc.base.Trace;

import java.util.concurrent.atomic.AtomicInteger;

public final class VideoFpsController {

    public int frameCount;
    public int windowStart;
    public int windowEnd;
    public AtomicInteger targetFps;
    public float fps;
    public long[] timestamps;

    public VideoFpsController() {
        this.frameCount = 0;
        this.windowStart = 0;
        this.windowEnd = 0;
        this.targetFps = new AtomicInteger(15);
        this.fps = 0.0f;
        // Frame times, newest first; a zero entry is an unused slot and ends the counting loop in
        // recordFrame.
        this.timestamps = new long[90];
    }
    public final void setTargetFps(int targetFrameRate) {
        Trace.info("VideoFpsController", "set target frame rate:" + targetFrameRate);
        // Zero or negative values are logged but ignored, so the previous target (15 by default)
        // stays.
        if(targetFrameRate > 0) {
            this.targetFps.set(targetFrameRate);
        }
    }

    public final void recordFrame(long now) {
        // Shifts every stored time one slot older, dropping the oldest, so index 0 always holds
        // the newest time.
        System.arraycopy(this.timestamps, 0, this.timestamps, 1, this.timestamps.length - 1);
        this.timestamps[0] = now;
        int count = 0;
        int index=1;
        // Count timestamps that fall within the last two seconds
        while (index < 89 && this.timestamps[index] > 0 && now - this.timestamps[index] <= 2000) {
            ++index;
            ++count;
        }
        // Example: 10 earlier frames lie in the window and the oldest of them is 1000 ms old, so
        // fps = 10 * 1000 / 1000 = 10.
        if (index>1){
            long duration = now - this.timestamps[index-1];
            this.fps = 1.0f;
            if (duration > 0) {
                this.fps = count * 1000.0f / duration;
            }
        }else {
            // No earlier frame lies within two seconds, so count is 0 and fps becomes 0.
            this.fps = count;
        }
    }
    
    public final int getControlledFps() {
    	long now = SystemClock.elapsedRealtime();
        this.recordFrame(now);
        // Adding 0.5 before the int cast rounds to nearest, so 14.6 becomes 15.
        return Math.min(this.targetFps.get(), (int)(this.fps + 0.5f));
    }
}
