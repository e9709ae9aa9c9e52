package com.netease.nrtc.sdk.common.statistics;

/**
 * freeze stats
 */

public class RtcStats {
    public long uid;
	// freeze rate of the session
    public int freezeSessionRate;
    // session's duration
    public long duration;

    /**
     * Used for logging; prints uid, freeze rate and duration in that order.
     */
    @Override
    public String toString() {
        return String.format("RtcStats [uid:%s, freeze:%s, duration:%s]",uid ,freezeSessionRate, duration);
    }
}
