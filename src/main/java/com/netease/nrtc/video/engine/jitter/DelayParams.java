package com.netease.nrtc.video.engine.jitter;

import java.util.ArrayList;
import java.util.List;

/**
 * The render pacing of a jitter buffer: recent frames, their interval and the factors applied to it.
 */
public class DelayParams {
    public final List<FrameInfo> recentFrames = new ArrayList<>();
    public long frameInterval;
    public long estimatedRenderInterval;
    public long renderInterval;
    public long realRenderDelay;
    public long lastRenderTime;
    public long lastRenderTimestamp;
    public double intervalFactor;
    public double factorAbove400;
    public double factorAbove200;
    public double factorAbove100;
    public double factorAbove0;
    public double factorDefault;
}
