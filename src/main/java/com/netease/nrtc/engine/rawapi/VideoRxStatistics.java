package com.netease.nrtc.engine.rawapi;

/**
 * Video received from one remote user: packets received and decoded in all and in the last
 * period. uid, joinedTimestamp and sessionDuration come from RtcStatistics.
 */
public class VideoRxStatistics extends RtcStatistics {
    public int receivePacketCount;
    public int decodedPacketCount;
    public int receivePacketCountPeriod;
    public int decodedPacketCountPeriod;

    @Override
    public String toString() {
        return "VideoRxStat{uid=" + uid + ", duration=" + sessionDuration + ", joinedTime=" + joinedTimestamp
                + ", received=" + receivePacketCount + ", decoded=" + decodedPacketCount
                + ", receivedPeriod=" + receivePacketCountPeriod + ", decodedPeriod=" + decodedPacketCountPeriod + '}';
    }

    /**
     * A shallow copy; null if the copy fails.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
