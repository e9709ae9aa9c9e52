package com.netease.nrtc.video.engine.jitter;

/**
 * The times of one frame on its way through the jitter buffer.
 */
public class FrameInfo {
    public long frameId;
    public long sequence;
    public long timestamp;
    public long captureTime;
    public long receiveTime;
    public long arrivalTime;
    public long decodeTime;
    public long renderTime;
    public int bufferedCount;
}
