/*
 * Maps a codec name to a fixed integer type code, returning -1 for any name not listed; a null
 * name throws NullPointerException from the string switch.
 */
package com.netease.nrtc.video.codec;

public final class CodecNameMapper {

    public static int toCodecType(String codecName) {
        switch (codecName) {
            case "openh264":
                return 1;
            case "ffmpeg":
                return 2;
            case "hw_h264":
                return 4;
            case "i420":
                return 3;
            case "x264":
                return 5;
            default:
                return -1;
        }
    }

}
