package com.netease.nrtc.utility;

import android.os.SystemClock;

import com.netease.nrtc.base.Trace;

/**
 * Times the steps of a teardown: each mark records the milliseconds since the previous mark (or
 * since creation), and dump writes them all in one log line under the tag.
 */
public class PerfTimer {
    private final String tag;
    private final String name;
    private final long start;
    private long last;
    private final StringBuilder steps = new StringBuilder();

    public PerfTimer(String tag, String name) {
        this.tag = tag;
        this.name = name;
        this.start = this.last = SystemClock.elapsedRealtime();
    }

    public void mark(String step) {
        long now = SystemClock.elapsedRealtime();
        steps.append(' ').append(step).append('=').append(now - last);
        last = now;
    }

    public void dump() {
        Trace.logInfo(tag, name + " total=" + (last - start) + " steps:" + steps);
    }
}
