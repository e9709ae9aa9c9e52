/*
 * Maps encoder name strings to integer codec type ids: hw_h264 gives 4, the only type
 * VideoHwEncoder accepts, and unknown names give -1.
 */
package com.netease.nrtc.video.codec;

public final class CodecUtils {
    public static int toCodecType(String codecName) {
        switch (codecName) {
            case "openh264":
                return 1;
            case "i420":
                return 3;
            case "hw_h264":
                return 4;
            case "x264":
                return 5;
            case "ffmpeg":
                return 2;
            default:
                return -1;
        }
    }
}
