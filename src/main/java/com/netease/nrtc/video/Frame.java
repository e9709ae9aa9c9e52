package com.netease.nrtc.video;

/**
 * One received video frame as the jitter buffer orders it.
 */
public class Frame {
    public byte[] data;
    public int dataLen;
    public long frameId;
    public long timestamp;
    public long receiveTime;
    public int groupId;
    public int flag;
    public byte frameType;
    public int temporalLayer;
    public boolean important;
    public boolean keyFrame;
    public int width;
    public int height;
    public int rotation;
}
