/*
 * Maps a channel profile code to a name. Codes 0 to 2 are named; any other value, e.g. 7, returns
 * "Unknown:7".
 */
package com.netease.nrtc.engine.rawapi;

public abstract class RtcChannelProfile$$CC {
    public static String toString$$STATIC$$(int channelProfile) {
        switch (channelProfile) {
            case 0:
                return "DEFAULT";
            case 1:
                return "HIGH_QUALITY_MUSIC";
            case 2:
                return "HIGH_QUALITY_MUSIC_ADAPTIVE";
            default:
                return "Unknown:" + channelProfile;
        }
    }
}
