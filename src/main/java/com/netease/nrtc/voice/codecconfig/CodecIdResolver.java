/*
 * Maps an exact, case-sensitive codec name to the codec id used by CodecConfig, returning -1 for
 * any other name.
 */
package com.netease.nrtc.voice.codecconfig;

public class CodecIdResolver {
    public static int getCodecIdByName(String name) {
        switch (name) {
            case "g711":
                return 2;
            case "opus":
                return 4;
            case "ilbc":
                return 5;
            default:
                return -1;
        }
    }
}
