package com.netease.nrtc.video;

/**
 * One encoded video frame: the bytes and the header fields that the packers write and read.
 */
public class EncodedFrame {
    public byte[] data;
    public int dataLen;
    public long timestamp;
    public long timestampMs;
    public int width;
    public int height;
    public int rotation;
    public byte rotationFlag;
    public byte overlap;
    public byte playAvatar;
    public int operativeBufLen;
    public byte frameType;
    public byte layer;
    public boolean keyFrame;
    public byte flag;
    public byte sequence;
    public int encodeCostTimeMs;
    public int frameCaptureIntervalMs;
    public int streamId;
    public long receiveTime;
    public boolean end;
}
