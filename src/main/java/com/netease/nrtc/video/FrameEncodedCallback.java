package com.netease.nrtc.video;

import com.netease.yunxin.base.annotation.Keep;

import java.nio.ByteBuffer;

/**
 * Callback handed to native code through VideoNative.setEncodedCallback, carrying one encoded
 * frame and its encode metadata.
 */
@Keep
public interface FrameEncodedCallback {
    @Keep
    public int onEncoded(ByteBuffer buffer, int len, int encodeWidth, int encodeHeight, byte type, byte qp, long timestampMs, int rotatedDegree, int costMs);
}
