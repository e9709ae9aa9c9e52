/*
 * Holds accompaniment-mixing progress in microseconds and exposes it in milliseconds. It also
 * keeps the flag and timestamp that VoiceEngine uses to throttle progress reports.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.base.annotation.KeepAnnotation;

@KeepAnnotation
public class AudioMixing {

    boolean progressChanged;
    long lastReportMs;
    public boolean started;
    long durationUs;
    long currentUs;

    AudioMixing() {
        reset();
    }

    @KeepAnnotation
    public long getCurrentMs() {
        return currentUs / 1000;
    }

    @KeepAnnotation
    public long getDurationMs() {
        return durationUs / 1000;
    }

    public final void reset() {
        // -1 means unknown, and the millisecond getters then return 0 because -1 / 1000 truncates
        // to zero.
        currentUs = -1;
        durationUs = -1;
        lastReportMs = 0;
        progressChanged = false;
        started = false;
    }
}
