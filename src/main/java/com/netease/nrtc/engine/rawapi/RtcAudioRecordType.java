package com.netease.nrtc.engine.rawapi;

/**
 * 音频文件保存类型
 */
public interface RtcAudioRecordType {
    /**
     * wav
     */
    int REC_TYPE_AUDIO_WAV = 0x04;
    /**
     * aac
     */
    int REC_TYPE_AUDIO_AAC = 0x08;
}
