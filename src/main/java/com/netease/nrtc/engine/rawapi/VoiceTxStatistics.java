package com.netease.nrtc.engine.rawapi;

/**
 * The local user's sending side: its uid and when it joined, the base of every session
 * duration. The fields come from RtcStatistics.
 */
public class VoiceTxStatistics extends RtcStatistics {

    @Override
    public String toString() {
        return "VoiceTxStat{uid=" + uid + ", joinedTime=" + joinedTimestamp + '}';
    }
}
