package com.netease.nrtc.video.coding;

import com.netease.nrtc.utility.video.VideoUtils;

/**
 * The frame rotation as the packet header carries it: one byte, 0 to 3 for 0, 90, 180 and 270
 * degrees.
 */
final class RotationCodec {
    private RotationCodec() {
    }

    /** Degrees to the header code; a value that is no multiple of 90 is rounded down, e.g. 100 gives 1. */
    static byte encodeRotation(int degrees) {
        return (byte) ((((degrees % 360) + 360) % 360) / 90);
    }

    static int decodeRotation(byte code) {
        return VideoUtils.rotationToDegrees(code);
    }
}
