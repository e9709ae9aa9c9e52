/*
 * Audio sample rates in hertz, kept as plain int constants from 8 kHz up to 48 kHz.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcAudioSampleRate {
    /**
     * 8000 音频采样率（一般为广播电话采样值）
     */
    int SAMPLE_RATE_8000_HZ = 8000;

    /**
     * 16000 音频采样率
     */
    int SAMPLE_RATE_16000_HZ = 16000;

    /**
     * 32000 音频采样率
     */
    int SAMPLE_RATE_32000_HZ = 32000;

    /**
     * 48000 音频采样率（48kHZ为标准的DVD音频采样值）
     */
    int SAMPLE_RATE_48000_HZ = 48000;
}
