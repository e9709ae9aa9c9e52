package com.netease.nrtc.video.codecpolicy;

/**
 * Receive statistics of one remote video stream.
 */
public class FrameStatistics {
    public int width;
    public int height;
    public int frameRate;
    public int freezeCount;
    public long decodedCount;
    public long receivedCount;
    public int networkQuality;
    public int stallTime;
}
