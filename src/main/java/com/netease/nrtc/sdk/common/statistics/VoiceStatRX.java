/*
 * Holds three received-voice counters that RtcStatistic.toString prints as g, o and f.
 */
package com.netease.nrtc.sdk.common.statistics;

public class VoiceStatRX {
    public int gap; // 音频输入流的顺序不满足丢包上报（乱序包丢包数）
    public int out;// 音频NetEQ长时间等待丢包上报（网络丢包数）
    public int freeze;// 音频卡顿上报
}
