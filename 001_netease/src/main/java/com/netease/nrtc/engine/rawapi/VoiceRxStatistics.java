/*
 * Stores receive-side audio statistics for one stream on top of the fields inherited from
 * RtcStatistics. These cover running totals of dropped, out-of-date, normally played and PLC
 * packets, the same counts for the current period, freeze rate, stuck time and a set of
 * jb-prefixed counters. The class only holds and prints values that callers assign and computes
 * nothing itself. toString formats them as one log line, and clone returns a copy made through the
 * superclass clone.
 */
package com.netease.nrtc.engine.rawapi;

public class VoiceRxStatistics extends RtcStatistics {
    //接收流特有
    public int gapPacketCount; //累计包丢弃总数
    public int outOfDatePacketCount; //累计过期丢弃包总数
    public int normalPacketCount; //累计正常包播放总数
    public int plcPacketCount; //累计plc包播放总数
    public int freezeSessionRate; //卡顿率
    public int gapPacketCountPeriod; //周期内包丢弃总数
    public int outOfDatePacketCountPeriod; //周期内过期丢弃包总数
    public int normalPacketCountPeriod; //周期内正常包播放总数
    public int plcPacketCountPeriod; //周期内plc包播放总数
    public int freezeSessionRatePeriod; //周期内卡顿率
    public int stuckTimeInterval; //周期内卡顿时长

    public int jbFramelistSize;
    public int jbFramelistEffSize;
    public int jbFramelistEffSize95;
    public int jbLoss400;
    public int jbEffLevel;
    public int jbNormal;
    public int jbPlc;
    public int jbCng;
    public int jbBlank;
    public int jbFec;
    public int jbMiss;
    public int jbDelay;
    public int jbPutInPktNum;

    @Override
    public String toString() {
        // Labels are shortened: totals keep a Total suffix and period values drop it, so
        // gapPacketCount prints as gapTotal and gapPacketCountPeriod as gap. uid, sessionDuration
        // and joinedTimestamp come from the superclass.
        return "VoiceRxStat{" +
                "uid=" + uid +
                ", gapTotal=" + gapPacketCount +
                ", duration=" + sessionDuration +
                ", timeoutTotal=" + outOfDatePacketCount +
                ", joinedTime=" + joinedTimestamp +
                ", normalTotal=" + normalPacketCount +
                ", plcTotal=" + plcPacketCount +
                ", freezeTotal=" + freezeSessionRate +
                ", gap=" + gapPacketCountPeriod +
                ", timeout=" + outOfDatePacketCountPeriod +
                ", normal=" + normalPacketCountPeriod +
                ", plc=" + plcPacketCountPeriod +
                ", freeze=" + freezeSessionRatePeriod +
                ", stuck=" + stuckTimeInterval +
                ", jbFramelistSize=" + jbFramelistSize +
                ", jbFramelistEffSize=" + jbFramelistEffSize +
                ", jbEffLevel=" + jbEffLevel +
                ", jbNormal=" + jbNormal +
                ", jbPlc=" + jbPlc +
                ", jbCng=" + jbCng +
                ", jbBlank=" + jbBlank +
                ", jbFec=" + jbFec +
                ", jbMiss=" + jbMiss +
                ", jbDelay=" + jbDelay +
                ", jbPutInPktNum=" + jbPutInPktNum +
                '}';
    }

    @Override
    public Object clone() {
        // Any exception from the superclass clone is printed and swallowed, which leaves stat
        // null, so callers must be ready for a null return.
        VoiceRxStatistics stat = null;
        try {
            stat = (VoiceRxStatistics) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stat;
    }
}
