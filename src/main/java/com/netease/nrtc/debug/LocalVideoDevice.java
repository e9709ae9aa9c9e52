package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.RtcEngineImpl;

/**
 * Stands in for remote senders. prepare announces simulated streams to the engine, and
 * receiveVideo feeds frames back as if they came from them.
 */
public interface LocalVideoDevice {

    /**
     * 建立模拟连接
     *
     * @param isMeeting      是否为多人会议
     * @param modeId         模式
     * @param layerCountHigh 远端高分辨率发送端数量
     * @param layerCountLow  远端低分辨率发送端数量
     */
    void prepare(RtcEngineImpl engine, boolean isMeeting, int modeId, int layerCountHigh, int layerCountLow);

    /**
     * 本端接收模拟的远端视频流
     *
     * @param data         数据
     * @param length       长度
     * @param streamType   0=高，2=低
     * @param streamIndex  非会议模式下使用的流类型
     * @return 是否处理了数据
     */
    boolean receiveVideo(byte[] data, int length, int streamType, int streamIndex);

    /**
     * @return 是否处理了请求
     */
    boolean forceIdrFrame(int streamId);

    /**
     * 释放
     */
    void release();
}
