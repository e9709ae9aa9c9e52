/*
 * Describes one AAC audio track for MediaMuxerHelper. The constructor builds its MediaFormat from
 * the codec-specific data, and a single BufferInfo is reused, rewritten by updateSample for each
 * sample before the helper writes it.
 */
package com.netease.nrtc.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class AudioTrack {

    private MediaFormat format;

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public AudioTrack(ByteBuffer csd0, int sample_rate, int channel_count) {
        format = MediaFormat.createAudioFormat("audio/mp4a-latm", sample_rate, channel_count);
        format.setByteBuffer("csd-0", csd0);
        format.setInteger("aac-profile", 2);
        format.setInteger("channel-mask", 0x0010);
        format.setInteger("channel-count", channel_count);
    }

    public MediaFormat getFormat() {
        return format;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    /**
     * Flags stay 0, so audio samples are never marked as keyframes.
     */
    public void updateSample(int offset, int size, long timestampUs) {
        bufferInfo.set(offset, size, timestampUs, 0);
    }
}
