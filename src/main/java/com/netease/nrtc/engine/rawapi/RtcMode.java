package com.netease.nrtc.engine.rawapi;

// 通道模式
public interface RtcMode {
    /**
     * 纯音频模式
     */
    int VOICE = 1;
    /**
     * 视频模式
     */
    int VIDEO = 2;
}
