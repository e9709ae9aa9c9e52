/*
 * Each constant's value equals the frames per second it names, from 5 to 30.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * 视频帧率。
 */
public interface RtcVideoFrameRate {
    int FRAME_RATE_5 = 5;
    int FRAME_RATE_10 = 10;
    int FRAME_RATE_8 = 8;
    int FRAME_RATE_15 = 15;
    int FRAME_RATE_20 = 20;
    int FRAME_RATE_25 = 25;
    int FRAME_RATE_30 = 30;
}
