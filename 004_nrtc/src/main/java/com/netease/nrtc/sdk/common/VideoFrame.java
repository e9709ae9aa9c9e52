package com.netease.nrtc.sdk.common;

/**
 * YUV裸数据
 */
public class VideoFrame {
    /**
     * Raw YUV bytes; dataLen tells how many of them make up the frame.
     */
    public byte[] data;
    public int dataLen; //裸数据的长度
    public int width; //宽度
    public int height; //高度
    public byte[] dataMirror; //画面上下镜像后的数据
    public int rotation; //画面旋转方向
    public int format;
    public boolean dualInput;
}
