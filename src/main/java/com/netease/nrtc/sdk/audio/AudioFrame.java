/*
 * Holds one block of audio samples and its format (samples per channel, sample rate, channel
 * count, bytes per sample) for exchange with native code, which calls the annotated constructor,
 * getters and setters. The sample bytes live in a single buffer created with the object and handed
 * out by getData; this class never replaces it.
 */
package com.netease.nrtc.sdk.audio;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public class AudioFrame {
    /**
     * A direct buffer, so native code can reach its memory without a copy; it is allocated once
     * per frame object with a fixed capacity of 23040 bytes.
     */
    private ByteBuffer data = ByteBuffer.allocateDirect(23040);
    private int samplesPerChannel;
    private int samplesPerSec;
    private int channels;
    private int bytesPerSample = 2;

    @Keep
    @CalledByNative
    public AudioFrame() {
    }

    @Keep
    @CalledByNative
    public ByteBuffer getData() {
        return data;
    }

    @Keep
    @CalledByNative
    public int getSamplesPerChannel() {
        return samplesPerChannel;
    }

    @Keep
    @CalledByNative
    public void setSamplesPerChannel(int samplesPerChannel) {
        this.samplesPerChannel = samplesPerChannel;
    }

    @Keep
    @CalledByNative
    public int getSamplesPerSec() {
        return samplesPerSec;
    }

    @Keep
    @CalledByNative
    public void setSamplesPerSec(int samplesPerSec) {
        this.samplesPerSec = samplesPerSec;
    }

    @Keep
    @CalledByNative
    public int getChannels() {
        return channels;
    }

    @Keep
    @CalledByNative
    public void setChannels(int channels) {
        this.channels = channels;
    }

    @Keep
    @CalledByNative
    public int getBytesPerSample() {
        return bytesPerSample;
    }

    @Keep
    @CalledByNative
    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    /**
     * Clears only the three format fields; the buffer contents and bytesPerSample, which defaults
     * to 2, are left as they were, so a reused frame keeps its sample size.
     */
    public void reset() {
        this.samplesPerChannel = 0;
        this.samplesPerSec = 0;
        this.channels = 0;
    }
}
