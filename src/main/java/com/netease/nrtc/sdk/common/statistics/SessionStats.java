/*
 * Holds one snapshot of session statistics: audio and traffic counters, CPU and memory readings,
 * an optional profile dump, and one SimulcastVideo entry per outgoing video stream. fork() copies
 * the snapshot together with its stream list, so a copy can be kept or passed on while the source
 * object goes on being updated. printStats() writes the values as readable lines through an
 * Android Printer, with one extra line per stream. State holds the int codes that sessionState
 * takes.
 */
package com.netease.nrtc.sdk.common.statistics;

import android.util.Printer;

import java.util.ArrayList;

/**
 * 会话统计状态
 *
 */
public class SessionStats {

    /**
     * 会话当前状态
     */
    public int sessionState = State.RUNNING;
    /**
     * 音频卡顿的次数
     */
    public int audioFreeze;
    /**
     * 音频包序号不连续的次数
     */
    public int audioGapPacket;
    /**
     * 音频包接收总次数
     */
    public int audioTotalPacket;
    /**
     * 音频每秒钟接收的包数
     */
    public int rxAudioPacketsPerSecond;
    /**
     * 视频每秒钟接收的包数
     */
    public int rxVideoPacketsPerSecond;
    /**
     * 音频每秒钟发送的包数
     */
    public int txAudioPacketsPerSecond;
    /**
     * 音频每秒发送的音频数据编码后码率(Kbps)
     */
    public int txAudioEncodedBitrate;
    /**
     * 音频每秒钟发送的音频数据组包后整体码率(Kbps)
     */
    public long txAudioSentBitrate;
    /**
     * 接收的字节数
     */
    public long rxBytes;
    /**
     * 发送的字节数
     */
    public long txBytes;
    /**
     * APP CPU频率(KHz)
     */
    public long appCpuFreq;
    /**
     * 会话持续时间(ms)
     */
    public long sessionDuration;
    /**
     * 系统CPU使用率(%)
     */
    @Deprecated
    public int sysCpuRate;
    /**
     * APP CPU使用率(%)
     */
    @Deprecated
    public int appCpuRate;
    /**
     * APP内存占用(mb)
     */
    public long appMemoryUse;
    /**
     * 系统可用内存(mb)
     */
    public long sysMemoryAvailable;
    /**
     * 多路视频发送能力
     */
    public ArrayList<SimulcastVideo> simulcastVideos = new ArrayList<>(3);
    /**
     * SDK的性能profile结果
     */
    public String profileDump;

    /**
     * 会话是否已经停止
     *
     * @return true表示会话已经停止
     */
    public boolean isSessionStopped() {
        // Only STOPPED counts as stopped; a session in SELF_LEAVING still returns false.
        return sessionState == State.STOPPED;
    }

    /**
     * Copies every field into a new object, so later writes to either object do not show in the
     * other.
     */
    public SessionStats fork() {
        SessionStats stats = new SessionStats();
        stats.sessionState = this.sessionState;
        stats.audioFreeze = audioFreeze;
        stats.audioGapPacket = audioGapPacket;
        stats.audioTotalPacket = audioTotalPacket;
        stats.rxAudioPacketsPerSecond = rxAudioPacketsPerSecond;
        stats.rxVideoPacketsPerSecond = rxVideoPacketsPerSecond;
        stats.txAudioPacketsPerSecond = txAudioPacketsPerSecond;
        stats.txAudioEncodedBitrate = txAudioEncodedBitrate;
        stats.txAudioSentBitrate = txAudioSentBitrate;
        stats.rxBytes = rxBytes;
        stats.txBytes = txBytes;
        stats.appCpuFreq = appCpuFreq;
        stats.appCpuRate = appCpuRate;
        stats.appMemoryUse = appMemoryUse;
        stats.sysMemoryAvailable = sysMemoryAvailable;
        stats.sessionDuration = sessionDuration;
        stats.sysCpuRate = sysCpuRate;
        // The String reference is shared, which is enough because Java strings cannot be changed.
        stats.profileDump = profileDump;
        // Each stream entry is forked rather than added by reference; a copy of a snapshot with 3
        // entries gets 3 new SimulcastVideo objects, and changing their counters leaves the source
        // entries untouched.
        for (SimulcastVideo v : simulcastVideos) {
            stats.simulcastVideos.add(v.fork());
        }
        return stats;
    }

    /**
     * 输出内容，方便定位问题
     */
    public void printStats(Printer writer) {
        // Each %s prints the value through String.valueOf, so longs and ints need no separate
        // format codes.
        writer.println(String.format("a_freezed:%s, a_gap:%s, a_packet:%s, rx:%s bytes, tx:%s bytes",
                audioFreeze, audioGapPacket, audioTotalPacket, rxBytes, txBytes));
        writer.println(String.format("rx_a_pps:%s, tx_a_pps:%s, tx_a_enc_rate:%s kbps, tx_a_sen_rate:%s kbps",
                rxAudioPacketsPerSecond, txAudioPacketsPerSecond, txAudioEncodedBitrate, txAudioSentBitrate));
        writer.println(String.format("rx_v_pps:%s", rxVideoPacketsPerSecond));
        writer.println(String.format("duration:%s ms, sys_cpu:%s, app_cpu:%s, cpu_freq:%s khz, app_mem:%s mb, mem_available:%s mb",
                sessionDuration, sysCpuRate, appCpuRate, appCpuFreq, appMemoryUse, sysMemoryAvailable));
        // Prints the stream lines after the session lines, in list order.
        for (SimulcastVideo video : simulcastVideos) {
            video.printStats(writer);
        }
    }

    /**
     * 会话的状态
     */
    public interface State {
        /**
         * 会话正在运行
         */
        int RUNNING = 0;
        /**
         * 正在离开会话
         */
        int SELF_LEAVING = 1;
        /**
         * 会话已经停止
         */
        int STOPPED = 2;
    }

    /**
     * 发送视频端的发送能力
     */
    public static class SimulcastVideo {

        /**
         * Sets only the stream type; all counters start at 0.
         */
        public SimulcastVideo(int videoType) {
            this.videoType = videoType;
        }

        /**
         * Leaves videoType at 0; fork() uses this constructor and then copies every field.
         */
        public SimulcastVideo() {

        }

        /**
         * 视频的类型
         */
        public int videoType;
        /**
         * 视频每秒钟发送的包数
         */
        public int txVideoPacketsPerSecond;
        /**
         * 视频每秒发送的视频数据编码后码率(Kbps)
         */
        public int txVideoEncodedBitrate;
        /**
         * 视频每秒钟发送的视频数据组包后整体码率(Kbps)
         */
        public long txVideoSentBitrate;
        /**
         * 视频跳帧次数
         */
        public int txVideoSkipFrameRate;
        /**
         * 视频每秒编码的帧率
         */
        public int txVideoEncodedFrameRate;
        /**
         * 视频强制关键帧的次数
         */
        public int txVideoEncodedForceIFrame;
        /**
         * 视频编码的GOP大小
         */
        public int txVideoEncodedGop;
        /**
         * 视频是否硬编码回退
         */
        public int txVideoHwFallback;
        /**
         * 视频编码CPU使用率
         */
        public int txVideoEncodeUsage;
        /**
         * 视频使用的编码类型
         */
        public int txVideoCodec;

        /**
         * Copies each field by value; SimulcastVideo has no reference fields, so the copy is fully
         * independent.
         */
        public SimulcastVideo fork() {
            SimulcastVideo copy = new SimulcastVideo();
            copy.videoType = videoType;
            copy.txVideoPacketsPerSecond = txVideoPacketsPerSecond;
            copy.txVideoEncodedBitrate = txVideoEncodedBitrate;
            copy.txVideoSentBitrate = txVideoSentBitrate;
            copy.txVideoSkipFrameRate = txVideoSkipFrameRate;
            copy.txVideoEncodedFrameRate = txVideoEncodedFrameRate;
            copy.txVideoEncodedForceIFrame = txVideoEncodedForceIFrame;
            copy.txVideoEncodedGop = txVideoEncodedGop;
            copy.txVideoHwFallback = txVideoHwFallback;
            copy.txVideoEncodeUsage = txVideoEncodeUsage;
            copy.txVideoCodec = txVideoCodec;
            return copy;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SimulcastVideo that = (SimulcastVideo) o;
            // Equality looks only at videoType, so an entry of type 1 sending 30 packets per
            // second equals a new SimulcastVideo(1) with all counters 0, and list lookups such as
            // indexOf or remove match by stream type alone.
            return videoType == that.videoType;
        }

        @Override
        public int hashCode() {
            // Returns videoType, which matches equals: equal entries always share a hash code.
            return videoType;
        }

        public void printStats(Printer writer) {
            // Prints only the type, packet rate and the two bitrates; the other counters appear in
            // toString().
            writer.println(String.format(
                    "tv_v_type:%s, tx_v_pps:%s, tx_v_enc_rate:%s kbps, tx_v_sen_rate:%s kbps",
                    videoType, txVideoPacketsPerSecond, txVideoEncodedBitrate, txVideoSentBitrate));
        }

        @Override
        public String toString() {
            return "SimulcastVideo{" +
                    "videoType=" + videoType +
                    ", pps=" + txVideoPacketsPerSecond +
                    ", enc_rate=" + txVideoEncodedBitrate +
                    ", sen_rate=" + txVideoSentBitrate +
                    ", skip=" + txVideoSkipFrameRate +
                    ", enc_fps=" + txVideoEncodedFrameRate +
                    ", force_i=" + txVideoEncodedForceIFrame +
                    ", gop=" + txVideoEncodedGop +
                    ", fallback=" + txVideoHwFallback +
                    '}';
        }
    }

}
