/*
 * Fixed-size direct buffer of decoded PCM for one effect, sized at two bytes per sample per
 * channel, kept with the format values that native caching needs.
 */
package com.netease.nrtc.voice.effect;

import java.nio.ByteBuffer;

public class EffectModel {

    private final ByteBuffer data;

    private final int sampleRate;

    private final int channelCount;

    private final long durationUs;
    EffectModel(int sampleRate, int channels, long durationUs) {
        this.sampleRate = sampleRate;
        this.channelCount = channels;
        this.durationUs = durationUs;
        // Bytes = sampleRate × channels × durationUs × 2 ÷ 1,000,000, computed in long then cast
        // to int; for example, 44100 Hz stereo over 1,000,000 µs gives 176,400.
        this.data = ByteBuffer.allocateDirect((int) (sampleRate * channels * durationUs * 2L / 1000L / 1000L));
    }

    void write(ByteBuffer buffer) {
        // A chunk larger than the space left is skipped whole, so the buffer never overflows but
        // may hold less than the full clip.
        if (data.remaining() < buffer.limit()) {
            return;
        }
        data.put(buffer);
    }

    public int getDataSize(){
        // Each write advances the position, so it equals the bytes stored so far.
        return data.position();
    }

    public ByteBuffer getData() {
        return data;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public String toString() {
        return "Effect model [ sample rate :" + sampleRate + " , channel = " + channelCount +
                " , durationUs = " + durationUs + ", data len = " + data.position() + " ]";
    }
}
