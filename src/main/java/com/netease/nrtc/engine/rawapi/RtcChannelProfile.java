/*
 * Integer codes for the two channel profiles, with a helper that turns a code into a readable name
 * for logs.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcChannelProfile {

    /**
     * 默认通信模式
     */
    int CHANNEL_PROFILE_DEFAULT = 0;

    /**
     * 高质量音乐模式
     */
    int CHANNEL_PROFILE_HIGH_QUALITY_MUSIC = 1;

    static String toString(int profile) {
        switch (profile) {
            case CHANNEL_PROFILE_DEFAULT:
                return "DEFAULT";
            case CHANNEL_PROFILE_HIGH_QUALITY_MUSIC:
                return "HIGH_QUALITY_MUSIC";
            default:
                // Any other value, such as 2, yields "Unknown:2" rather than failing.
                return "Unknown:" + profile;
        }
    }
}
