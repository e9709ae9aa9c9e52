/*
 * Describes one H.264 video track for MediaMuxerHelper: a MediaFormat built from the size and the
 * two codec-specific buffers, plus one BufferInfo that updateSample rewrites for each sample.
 */
package com.netease.nrtc.muxer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class VideoTrack {

    private MediaFormat format;

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoTrack(int width, int height, ByteBuffer csd0, ByteBuffer csd1) {
        format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setByteBuffer("csd-0", csd0);
        format.setByteBuffer("csd-1", csd1);
        // Caps the input size at 1920 * 1080 = 2,073,600 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920 * 1080);
    }

    public MediaFormat getFormat() {
        return format;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    /**
     * Only keyframes get BUFFER_FLAG_KEY_FRAME; other samples carry no flags.
     */
    public void updateSample(int offset, int size, long timestampUs, boolean keyframe) {
        bufferInfo.set(offset, size, timestampUs, keyframe ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }
}
