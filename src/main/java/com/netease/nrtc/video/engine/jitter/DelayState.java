package com.netease.nrtc.video.engine.jitter;

/**
 * The total delay a jitter buffer last aimed at.
 */
public class DelayState {
    public long totalDelay;
}
