package com.netease.nrtc.sdk.common;

/**
 * Plain holder with no checks. Nothing keeps dataLen in step with data.length.
 */
public class NRtcAudioFrame {
    /**
     * audio the data of pcm
     */
    public byte[] data;

    /**
     * audio the length of pcm
     */
    public int dataLen;

    /**
     * audio sample rate of pcm
     */
    public int sampleRateInHz;

    /**
     * audio channels of pcm
     */
    public int channels;

    /**
     * audio format of pcm
     */
    public int audioFormat;
}
