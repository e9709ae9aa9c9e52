package com.netease.nrtc.video.engine.jitter;

import java.util.ArrayList;
import java.util.List;

/**
 * The transit delay a jitter buffer has measured, with its recent samples.
 */
public class BufferStats {
    public long delay;
    public long peakDelay;
    public long momentDelay;
    public final List<Long> history = new ArrayList<>();
}
