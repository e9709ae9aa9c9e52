package com.netease.nrtc.engine.rawapi;

/**
 * 音频设备
 */
public interface RtcAudioDevice {
    /**
     * 扬声器
     */
    int SPEAKER_PHONE = 0;
    /**
     * 有线耳机
     */
    int WIRED_HEADSET = 1;
    /**
     * 听筒
     */
    int EARPIECE = 2;
    /**
     * 蓝牙耳机
     */
    int BLUETOOTH_HEADSET = 3;
    /**
     * 外部扬声器
     */
    int WIRED_SPEAKER = 4;
    /**
     * 蓝牙音响
     */
    int BLUETOOTH_SPEAKER = 5;
}
