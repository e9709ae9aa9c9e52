package com.netease.nrtc.monitor.statistics;

/**
 * One local video stream's send figures: the bitrate (kbps) and frame rate asked of it.
 */
public class StreamStatistics {
    public int requestBitrate;
    public int requestFrameRate;
}
