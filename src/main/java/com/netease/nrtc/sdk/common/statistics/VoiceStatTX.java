/*
 * Holds the single sent-voice counter that RtcStatistic.toString prints as record.
 */
package com.netease.nrtc.sdk.common.statistics;

public class VoiceStatTX {
    public int record;// 音频编码器分配码率不够上报（丢帧数）
}
