package com.netease.nrtc.sdk.common.statistics;

/**
 * A user's network stats, handed on with the network quality.
 */
public class NetStats {
    // round-trip time, in ms
    public int rtt;
    // audio loss rate
    public int audioLostRate;
    // video loss rate
    public int videoLostRate;

    @Override
    public String toString() {
        return String.format("NetStats [rtt:%s, audioLost:%s, videoLost:%s]", rtt, audioLostRate, videoLostRate);
    }
}
