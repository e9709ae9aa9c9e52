/*
 * Integer codes naming the audio, video and screen-sharing stream types.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcMediaType {

    /**
     * 音频类型
     */
    int Audio = 0;

    /**
     * 视频类型
     */
    int Video = 1;

    /**
     * 共享（辅流）类型
     */
    int Sharing = 2;
}
