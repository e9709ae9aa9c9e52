/*
 * Holds one snapshot of a session's state and counters: audio freezes and packets, per-second
 * packet and bitrate rates, byte totals, CPU and memory figures, and one SimulcastVideo entry per
 * sent video stream. Nothing in the class updates these public fields; it only copies and prints
 * them. fork builds an independent copy with new SimulcastVideo objects, so later changes to the
 * source do not show in the copy. printStats writes the session lines to an android.util.Printer
 * and then one line for each simulcast entry.
 */
package com.netease.nrtc.sdk.common.statistics;

import android.util.Printer;

import java.util.ArrayList;

/**
 * session 流量统计与相关事件
 */
public class SessionStats {

    /**
     * session状态<br>
     * 0 - 通话中<br>
     * 1 - 通话中，自己退出<br>
     * 2 - 已停止<br>
     */
    public int sessionState = State.RUNNING;

    /** 以下为 流量统计 */

    /**
     * 音频卡顿次数
     */
    public int audioFreeze;

    /**
     * 音频间隙包数
     */
    public int audioGapPacket;

    /**
     * 音频总包数
     */
    public int audioTotalPacket;

    /**
     * 音频下行包数（包/每秒）
     */
    public int rxAudioPacketsPerSecond;

    /**
     * 视频下行包数（包/每秒）
     */
    public int rxVideoPacketsPerSecond;

    /**
     * 音频上行包数（包/每秒）
     */
    public int txAudioPacketsPerSecond;

    /**
     * 音频上行编码码率（kbps/每秒）
     */
    public int txAudioEncodedBitrate;

    /**
     * 音频上行发送码率（kbps/每秒）
     */
    public long txAudioSentBitrate;

    /**
     * 音视频总接收字节数
     */
    public long rxBytes;

    /**
     * 音视频总发送字节数
     */
    public long txBytes;

    /**
     * app的cpu占用率
     *
     * @deprecated 已弃用
     */
    @Deprecated
    public int appCpuRate;

    /**
     * 设备的cpu占用率
     *
     * @deprecated 已弃用
     */
    @Deprecated
    public int sysCpuRate;

    /**
     * app的cpu频率 (khz)
     */
    public long appCpuFreq;

    /**
     * session持续时间 ms
     */
    public long sessionDuration;

    /**
     * app 已使用的内存 mb
     */
    public long appMemoryUse;

    /**
     * 系统 可用的内存 mb
     */
    public long sysMemoryAvailable;

    /**
     * Starts with an empty list. The 3 is only the initial capacity, so more simulcast entries can
     * still be added.
     */
    public SessionStats(){
        simulcastVideos = new ArrayList<>(3);
    }

    /**
     * 是否已经停止
     * @return 是否停止
     */
    public boolean isSessionStopped(){
        // Only STOPPED counts as stopped, so SELF_LEAVING still returns false.
        return sessionState == State.STOPPED;
    }

    /**
     * fork and printStats iterate this field directly, so it must not be set to null.
     */
    public ArrayList<SimulcastVideo> simulcastVideos;

    /**
     * Simulcast视频的流量统计和部分状态
     */
    public static class SimulcastVideo {
        /**
         * videoType is the entry's identity. equals and hashCode use only this field, so two
         * entries with the same type are equal whatever their counters hold.
         */
        public int videoType;
        /**
         * 视频上行包数（包/每秒）
         */
        public int txVideoPacketsPerSecond;

        /**
         * 视频上行编码码率（kbps/每秒）
         */
        public int txVideoEncodedBitrate;

        /**
         * 视频上行发送码率（kbps/每秒）
         */
        public long txVideoSentBitrate;
        /**
         * 丢帧率（每秒）
         */
        public int txVideoSkipFrameRate;

        /**
         * 编码帧率（每秒）
         */
        public int txVideoEncodedFrameRate;

        /**
         * 强制产生关键帧（每秒）
         */
        public int txVideoEncodedForceIFrame;

        /**
         * 关键帧间隔（帧）
         */
        public int txVideoEncodedGop;

        /**
         * 发生硬件编码降级(个)
         */
        public int txVideoHwFallback;

        /**
         * 编码设定
         */
        public int txVideoEncodeUsage;

        /**
         * 当前编码的编码器
         */
        public int txVideoCodec;

        public SimulcastVideo(int videoType) {
            this.videoType = videoType;
        }

        /**
         * Leaves videoType at 0. fork uses this constructor and then copies videoType itself.
         */
        public SimulcastVideo(){}


        /**
         * Copies all eleven fields one by one. A field added to the class must also be copied
         * here, or copies will hold its default value.
         */
        public SimulcastVideo fork(){
            SimulcastVideo simulcastVideo = new SimulcastVideo();
            simulcastVideo.videoType = videoType;
            simulcastVideo.txVideoPacketsPerSecond = txVideoPacketsPerSecond;
            simulcastVideo.txVideoEncodedBitrate = txVideoEncodedBitrate;
            simulcastVideo.txVideoSentBitrate = txVideoSentBitrate;
            simulcastVideo.txVideoSkipFrameRate = txVideoSkipFrameRate;
            simulcastVideo.txVideoEncodedFrameRate = txVideoEncodedFrameRate;
            simulcastVideo.txVideoEncodedForceIFrame = txVideoEncodedForceIFrame;
            simulcastVideo.txVideoEncodedGop = txVideoEncodedGop;
            simulcastVideo.txVideoHwFallback = txVideoHwFallback;
            simulcastVideo.txVideoEncodeUsage = txVideoEncodeUsage;
            simulcastVideo.txVideoCodec = txVideoCodec;
            return simulcastVideo;
        }


        @Override
        public boolean equals(Object o){
            if (this == o) return true;
            // Using getClass rather than instanceof means a subclass instance is never equal to a
            // plain SimulcastVideo, which keeps equals symmetric.
            if (o == null || getClass() != o.getClass()) return false;

            SimulcastVideo that = (SimulcastVideo) o;

            return videoType == that.videoType;
        }

        @Override
        public int hashCode(){
            // Matches equals, because equal videoType gives an equal hash. Entries therefore
            // behave correctly in hash-based sets and maps.
            return videoType;
        }

        /**
         * 打印当前simulcastvideo流量相关统计信息
         *
         * @param printer 打印接口
         */
        public void printStats(Printer printer) {
            // Prints only the type, the packet rate and the two bitrates. For example, videoType 1
            // and 300 pps give "tv_v_type:1, tx_v_pps:300, ...".
            printer.println(String.format("tv_v_type:%s, tx_v_pps:%s, tx_v_enc_rate:%s kbps, tx_v_sen_rate:%s kbps",
                    videoType, txVideoPacketsPerSecond, txVideoEncodedBitrate, txVideoSentBitrate));

        }
        @Override
        public String toString() {
            // Lists more counters than printStats does, but leaves out txVideoEncodeUsage and
            // txVideoCodec.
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
    /**
     * Interface constants are implicitly public static final ints. sessionState is a plain int, so
     * nothing rejects a value outside 0 to 2.
     */
    public interface State {
        /**
           通话中
         */
        int RUNNING = 0;
        /**
          * 通话中，自己退出
         */
        int SELF_LEAVING = 1;
        /**
          * 已停止
         */
        int STOPPED = 2;
    }

    /**
     * 克隆对象
     *
     * @return 新的克隆产生的SessionStats
     */
    public SessionStats fork() {
        // The copy gets its own empty list from the constructor, and the loop below fills it.
        SessionStats other = new SessionStats();

        other.sessionState = sessionState;
        other.audioFreeze = audioFreeze;
        other.audioGapPacket = audioGapPacket;
        other.audioTotalPacket = audioTotalPacket;

        other.rxAudioPacketsPerSecond = rxAudioPacketsPerSecond;
        other.rxVideoPacketsPerSecond = rxVideoPacketsPerSecond;
        other.txAudioPacketsPerSecond = txAudioPacketsPerSecond;
        other.txAudioEncodedBitrate = txAudioEncodedBitrate;
        other.txAudioSentBitrate = txAudioSentBitrate;

        other.rxBytes = rxBytes;
        other.txBytes = txBytes;


        other.appCpuFreq = appCpuFreq;
        // The deprecated CPU rates are still copied and printed, so a copy keeps whatever values
        // were set on the source.
        other.appCpuRate = appCpuRate;
        other.appMemoryUse = appMemoryUse;
        other.sysMemoryAvailable = sysMemoryAvailable;
        other.sessionDuration = sessionDuration;
        other.sysCpuRate = sysCpuRate;
        // Each entry is forked in list order, so the copy shares no SimulcastVideo object with the
        // source.
        for (SimulcastVideo simulcastVideo : simulcastVideos) {
            other.simulcastVideos.add(simulcastVideo.fork());
        }
        return other;
    }

    /**
     * 打印当前流量相关统计信息
     *
     * @param printer 打印接口
     */
    public void printStats(Printer printer) {
        // network
        printer.println(String.format("a_freezed:%s, a_gap:%s, a_packet:%s, rx:%s bytes, tx:%s bytes",
                audioFreeze,
                audioGapPacket,
                audioTotalPacket,
                rxBytes,
                txBytes));

        printer.println(String.format("rx_a_pps:%s, tx_a_pps:%s, tx_a_enc_rate:%s kbps, tx_a_sen_rate:%s kbps",
                rxAudioPacketsPerSecond, txAudioPacketsPerSecond, txAudioEncodedBitrate, txAudioSentBitrate));

        // Only the receive video rate is kept at session level. The send-side video figures come
        // per stream from the simulcast loop.
        printer.println(String.format("rx_v_pps:%s", rxVideoPacketsPerSecond));

        // device:
        printer.println(String.format("duration:%s ms, sys_cpu:%s, app_cpu:%s, cpu_freq:%s khz, app_mem:%s mb, mem_available:%s mb",
                sessionDuration,
                sysCpuRate,
                appCpuRate,
                appCpuFreq,
                appMemoryUse,
                sysMemoryAvailable));
        // Each simulcast entry adds one line after the device line, in list order. An empty list
        // adds none.
        for (SimulcastVideo simulcastVideo : simulcastVideos) {
            simulcastVideo.printStats(printer);
        }
    }


}
