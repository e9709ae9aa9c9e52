/*
 * Holds one snapshot of receive-side voice statistics as public int counters, plus the uid,
 * duration and join time inherited from RtcStatistics, and can render or copy that snapshot. The
 * counters come in pairs: a running total (for example gapPacketCount) and the same measure for
 * the current period (gapPacketCountPeriod); toString prints both next to each other.
 */
package com.netease.nrtc.engine.rawapi;

public class VoiceRxStatistics extends RtcStatistics {
    public int gapPacketCount;  // 空洞丢包总次数
    public int outOfDatePacketCount; // 丢包数（超时丢失数目(乱序)）
    public int normalPacketCount; // 在空洞次数统计中所占总数
    public int plcPacketCount; // 补帧数
    public int freezeSessionRate;  // 卡顿次数
    public int gapPacketCountPeriod; //时间段内空洞丢包次数
    public int outOfDatePacketCountPeriod; // 时间段内超时丢包数
    public int normalPacketCountPeriod; // 时间段内在空洞次数中所占总数
    public int plcPacketCountPeriod; // 时间段内补帧数
    public int freezeSessionRatePeriod; // 时间段内卡顿次数
    /**
     * Printed by toString under the short label "stuck"; nothing else in this class reads or
     * writes it.
     */
    public int stuckTimeInterval;
    public int jbFramelistSize;
    public int jbFramelistEffSize;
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
        return "VoiceRxStat{" + "uid=" + uid + // 用户uid
                ", gapTotal=" + gapPacketCount + // 总空洞数目
                ", duration=" + sessionDuration + // 通话时长
                ", timeoutTotal=" + outOfDatePacketCount + // 总丢包数（超时丢包数）
                ", joinedTime=" + joinedTimestamp + // 进入channel时间戳
                ", normalTotal=" + normalPacketCount + //总空洞统计中正常包数
                ", plcTotal=" + plcPacketCount + // 补帧数
                ", freezeTotal=" + freezeSessionRate + //总卡顿数
                ", gap=" + gapPacketCountPeriod + // 周期内空洞数目
                ", timeout=" + outOfDatePacketCountPeriod + // 周期内丢包数（超时丢包数）
                ", normal=" + normalPacketCountPeriod + //周期内空洞统计中正常包数
                ", plc=" + plcPacketCountPeriod +  // 周期内补帧数
                ", freeze=" + freezeSessionRatePeriod + //周期内卡顿数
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
                ", jbPutInPktNum=" + jbPutInPktNum + '}';
    }

    /**
     * Returns whatever super.clone yields, cast to this type; if that call throws, the stack trace
     * is printed and null is returned, so callers must check for null.
     */
    @Override
    public Object clone() {
        VoiceRxStatistics stats = null;
        try {
            stats = (VoiceRxStatistics) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stats;
    }
}
