/*
 * Tracks audio-mixing playback progress in microseconds and throttles how often progress is
 * reported. start() arms it, stop() disarms it, and shouldReport is fed each progress update.
 * Listeners read the millisecond getters.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.base.annotation.Keep;
import com.netease.nrtc.utility.ElapsedTimeUtils;

@Keep
public class AudioMixing {
    private long currentUs;
    private long durationUs;

    private long lastReportTime;
    private boolean changed;
    private boolean active;

    AudioMixing() {
        reset();
    }

    // Records the new progress and reports pending changes at most once every 300 ms.
    boolean shouldReport(long current, long duration) {
        if (!this.active) {
            return false;
        }
        // After reset both stored values are -1, so the first real progress update counts as a
        // change.
        boolean change = this.currentUs != current || this.durationUs != duration;
        this.currentUs = current;
        this.durationUs = duration;
        this.changed |= change;
        int now = ElapsedTimeUtils.getElapsedMillis();
        // Example: the last report was at 1000 ms and a change arrives at 1250 ms, so nothing is
        // reported and changed stays true. A later call at 1301 ms then reports, even with
        // unchanged values.
        boolean ret = this.changed && now - this.lastReportTime > 300;
        if (ret) {
            this.lastReportTime = now;
            this.changed = false;
        }
        return ret;
    }

    @Keep
    public long getCurrentMs() {
        // Integer division turns the reset value of -1 into 0, so an idle instance reads 0 ms.
        return currentUs / 1000;
    }

    @Keep
    public long getDurationMs() {
        return durationUs / 1000;
    }

    boolean isActive() {
        return this.active;
    }

    void start() {
        reset();
        this.active = true;
    }

    void stop() {
        reset();
    }

    private void reset() {
        this.currentUs = -1;
        this.durationUs = -1;
        this.lastReportTime = 0;
        this.changed = false;
        this.active = false;
    }
}
