/*
 * A mutable container of per-session audio/video traffic counters, bitrates, CPU and memory
 * figures, plus a session state code. All fields are public and are written from outside. fork
 * produces an independent copy, and printStats writes the values as four formatted lines to an
 * Android Printer.
 */
package com.netease.nrtc.sdk.common.statistics;

import android.util.Printer;

/**
 * 会话统计状态类
 */
public class SessionStats {

    /**
     * 会话状态
     */
    public interface State {
        /**
         * isSessionStopped tests only STOPPED, so both RUNNING and SELF_LEAVING count as not
         * stopped.
         */
        int RUNNING = 0;
        int SELF_LEAVING = 1;
        int STOPPED = 2;
    }

    /**
     * 会话时长（毫秒）
     */
    public long sessionDuration;

    /**
     * 会话状态
     */
    public int sessionState = State.RUNNING;

    /**
     * 上次统计至今卡顿次数
     */
    public int audioFreeze;

    /**
     * 收端音频包出现gap的数目
     */
    public int audioGapPacket;

    /**
     * 收到音频包的数目
     */
    public int audioTotalPacket;

    /**
     * 接收的音频包个数
     */
    public int rxAudioPacketsPerSecond;

    /**
     * 接收的视频包个数
     */
    public int rxVideoPacketsPerSecond;

    /**
     * 发送的音频包个数
     */
    public int txAudioPacketsPerSecond;

    /**
     * 发送的视频包个数
     */
    public int txVideoPacketsPerSecond;

    /**
     * 发送的音频码率（kbps）
     */
    public long txAudioEncodedBitrate;

    /**
     * 发送的视频码率（kbps）
     */
    public long txVideoEncodedBitrate;

    /**
     * 发送的音频udp总码率（kbps）
     */
    public long txAudioSentBitrate;

    /**
     * 发送的视频udp总码率（kbps）
     */
    public long txVideoSentBitrate;

    /**
     * 接收下行总字节数
     */
    public long rxBytes;

    /**
     * 发送上行总字节数
     */
    public long txBytes;

    /**
     * CPU 系统占用率
     */
    @Deprecated public int sysCpuRate;

    /**
     * CPU app占用率
     */
    @Deprecated public int appCpuRate;

    /**
     * CPU 频率
     */
    public long appCpuFreq;

    /**
     * app所占内存
     */
    public long appMemoryUse;

    /**
     * 手机可用内存
     */
    public long sysMemoryAvailable;

    /**
     * 判断会话是否已经结束.
     */
    public boolean isSessionStopped() {
        // sessionState starts at RUNNING, so a freshly created instance reports false.
        return sessionState == State.STOPPED;
    }

    /**
     * Every field is copied one by one, and all of them are primitives, so later changes to either
     * object do not affect the other. Any new field must also be added here, or the copy will keep
     * its default value.
     */
    public SessionStats fork() {
        SessionStats stats = new SessionStats();
        stats.sessionState = sessionState;
        stats.audioFreeze = audioFreeze;
        stats.audioGapPacket = audioGapPacket;
        stats.audioTotalPacket = audioTotalPacket;
        stats.rxAudioPacketsPerSecond = rxAudioPacketsPerSecond;
        stats.rxVideoPacketsPerSecond = rxVideoPacketsPerSecond;
        stats.txAudioPacketsPerSecond = txAudioPacketsPerSecond;
        stats.txVideoPacketsPerSecond = txVideoPacketsPerSecond;
        stats.txAudioEncodedBitrate = txAudioEncodedBitrate;
        stats.txVideoEncodedBitrate = txVideoEncodedBitrate;
        stats.txAudioSentBitrate = txAudioSentBitrate;
        stats.txVideoSentBitrate = txVideoSentBitrate;
        stats.rxBytes = rxBytes;
        stats.txBytes = txBytes;
        stats.appCpuFreq = appCpuFreq;
        stats.appCpuRate = appCpuRate;
        stats.appMemoryUse = appMemoryUse;
        stats.sysMemoryAvailable = sysMemoryAvailable;
        stats.sessionDuration = sessionDuration;
        stats.sysCpuRate = sysCpuRate;
        return stats;
    }

    public void printStats(Printer printer) {
        // %s prints each boxed number as-is. Units such as kbps, ms, khz and mb are only labels,
        // and no value is converted here.
        printer.println(String.format("a_freezed:%s, a_gap:%s, a_packet:%s, rx:%s bytes, tx:%s bytes",
                audioFreeze, audioGapPacket, audioTotalPacket, rxBytes, txBytes));
        printer.println(String.format("rx_a_pps:%s, tx_a_pps:%s, tx_a_enc_rate:%s kbps, tx_a_sen_rate:%s kbps",
                rxAudioPacketsPerSecond, txAudioPacketsPerSecond, txAudioEncodedBitrate, txAudioSentBitrate));
        printer.println(String.format("rx_v_pps:%s, tx_v_pps:%s, tx_v_enc_rate:%s kbps, tx_v_sen_rate:%s kbps",
                rxVideoPacketsPerSecond, txVideoPacketsPerSecond, txVideoEncodedBitrate, txVideoSentBitrate));
        // The deprecated CPU rates are still printed, so they show up in logs whenever they are
        // set.
        printer.println(String.format("duration:%s ms, sys_cpu:%s, app_cpu:%s, cpu_freq:%s khz, app_mem:%s mb, mem_available:%s mb",
                sessionDuration, sysCpuRate, appCpuRate, appCpuFreq, appMemoryUse, sysMemoryAvailable));
    }

}
