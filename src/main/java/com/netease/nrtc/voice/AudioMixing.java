/*
 * Keeps the latest mixing position and duration, in microseconds, and rate-limits change reports:
 * updatePosition returns true only when a value changed and over 300 ms have passed since the last
 * report. start and stop both reset the state, and only start makes it active.
 */
package com.netease.nrtc.voice;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.utility.ElapsedTimeUtils;

@Keep
public class AudioMixing {

    private static final int UPDATE_INTERVAL_MS = 300;

    private boolean active;
    private long currentUs;
    private long durationUs;

    private long lastUpdateMs;
    private boolean positionChanged;

    AudioMixing() {
        this.resetState();
    }

    boolean updatePosition(long current, long duration) {
        if (!active) {
            return false;
        }

        this.positionChanged |= currentUs != current || durationUs != duration;
        currentUs = current;
        durationUs = duration;

        int now = ElapsedTimeUtils.getElapsedMillis();
        // For example, with lastUpdateMs at 1000, a change at now 1200 returns false but stays
        // pending, so a call at 1301 reports it.
        boolean shouldNotify = positionChanged && (now - lastUpdateMs > UPDATE_INTERVAL_MS);
        if (shouldNotify) {
            lastUpdateMs = now;
            positionChanged = false;
        }
        return shouldNotify;
    }

    @Keep
    public long getCurrentMs() {
        return currentUs / 1000;
    }

    @Keep
    public long getDurationMs() {
        return durationUs / 1000;
    }

    boolean isActive() {
        return active;
    }

    void start() {
        this.resetState();
        active = true;
    }

    void stop() {
        this.resetState();
    }

    private void resetState() {
        lastUpdateMs = 0;
        currentUs = -1;
        durationUs = -1;
        positionChanged = false;
        active = false;
    }
}
