package com.netease.nrtc.video.engine.jitter;

/**
 * When a jitter buffer last handed out a render interval, and which.
 */
public class StrategyState {
    public long lastRequestTime;
    public long lastInterval;
}
