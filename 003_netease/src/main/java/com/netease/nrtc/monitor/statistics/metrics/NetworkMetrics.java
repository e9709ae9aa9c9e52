package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;
import com.netease.nrtc.base.annotation.Keep;

/**
 * Statistic report item specification  <br/>
 * <pre>  网络信息统计上报</pre>
 */
public interface NetworkMetrics {
    /**
     * 传输rtt
     */
    @Keep
    @StatisticDefineInt(a = "rtt", b = 0)
    NetworkMetrics setTxRtt(int value);

    /**
     * 传输jitter值
     */
    @Keep
    @StatisticDefineInt(a = "rtt_mdev", b = 0)
    NetworkMetrics setTxJitter(int value);

    /**
     * 音频丢包率
     */
    @Keep
    @StatisticDefineInt(a = "a_lost", b = 0)
    NetworkMetrics setTxAudioLostRate(int value);

    /**
     * 视频丢包率
     */
    @Keep
    @StatisticDefineInt(a = "v_lost", b = 0)
    NetworkMetrics setTxVideoLostRate(int value);

    /**
     * 音频每秒包数
     */
    @Keep
    @StatisticDefineInt(a = "a_fps", b = 0)
    NetworkMetrics setTxAudioPacketsPerSecond(int value);

    /**
     * 客户端设置的视频帧率
     */
    @Keep
    @StatisticDefineInt(a = "set_v_fps", b = 0)
    NetworkMetrics videoClientSetFps(int value);

    /**
     * 客户端设置的视频码率
     */
    @Keep
    @StatisticDefineLong(a = "set_v_kbps", b = 0)
    NetworkMetrics videoClientSetRate(long value);

    /**
     * 音频网络码率
     */
    @Keep
    @StatisticDefineLong(a = "real_a_kbps_n", b = 0)
    NetworkMetrics audioNetworkRate(long value);

    /**
     * 音频编码码率
     */
    @Keep
    @StatisticDefineInt(a = "real_a_kbps", b = 0)
    NetworkMetrics audioEncoderRate(int value);

    /**
     * padding发送码率
     */
    @Keep
    @StatisticDefineInt(a = "pad_kbps", b = 0)
    NetworkMetrics paddingSendBitrate(int value);

    /**
     * 客户端设置的视频质量
     */
    @Keep
    @StatisticDefineInt(a = "set_v_quality", b = 0)
    NetworkMetrics videoClientSetQuality(int value);

    /**
     * 视频采集帧率
     */
    @Keep
    @StatisticDefineInt(a = "v_cap_fps", b = 0)
    NetworkMetrics videoCaptureFps(int value);

    /**
     * 音频音量大小
     */
    @Keep
    @StatisticDefineInt(a = "a_volume", b = 0)
    NetworkMetrics audioVolume(int value);

    /**
     * 音频冗余发送比率
     */
    @Keep
    @StatisticDefineInt(a = "arr", b = 0)
    NetworkMetrics audioRedRate(int value);

    /**
     * 音频采集音量大小
     */
    @Keep
    @StatisticDefineInt(a = "a_cap_volume", b = 0)
    NetworkMetrics audioCaptureVolume(int value);

    /**
     * 其它客户端的网络库版本号
     */
    @Keep
    @StatisticDefineInt(a = "ov", b = 0)
    NetworkMetrics otherNetLibVersion(int value);

    /**
     * video总包数
     */
    @Keep
    @StatisticDefineInt(a = "vtp", b = 0)
    NetworkMetrics video_total_ptks(int value);

    /**
     * video重传包数
     */
    @Keep
    @StatisticDefineInt(a = "vap", b = 0)
    NetworkMetrics video_arq_pkts(int value);

    /**
     * video最大响应包数
     */
    @Keep
    @StatisticDefineInt(a = "vmrp", b = 0)
    NetworkMetrics video_max_respond_pkts(int value);

    /**
     * audio总包数
     */
    @Keep
    @StatisticDefineInt(a = "atp", b = 0)
    NetworkMetrics audio_total_ptks(int value);

    /**
     * audio重传包数
     */
    @Keep
    @StatisticDefineInt(a = "aap", b = 0)
    NetworkMetrics audio_arq_pkts(int value);

    /**
     * audio最大响应包数
     */
    @Keep
    @StatisticDefineInt(a = "amrp", b = 0)
    NetworkMetrics audio_max_respond_pkts(int value);

    /**
     * 带宽上限值(kbps)
     */
    @Keep
    @StatisticDefineInt(a = "bwm", b = -1)
    NetworkMetrics setBwMaxKbps(int value);

    /**
     * 发送端缓冲时长
     */
    @Keep
    @StatisticDefineInt(a = "stm", b = -1)
    NetworkMetrics setSendBufferTime(int value);

    /**
     * 新QoS的最小rtt
     */
    @Keep
    @StatisticDefineInt(a = "nqmt", b = -1)
    NetworkMetrics setNewQosMintRtt(int value);

    /**
     * 视频队列时间
     */
    @Keep
    @StatisticDefineInt(a = "vpd", b = -1)
    NetworkMetrics setVideoQueueTime(int value);

    /**
     * 音频队列时间
     */
    @Keep
    @StatisticDefineInt(a = "apd", b = -1)
    NetworkMetrics setAudioQueueTime(int value);

    /**
     * 高清视频停止状态
     */
    @Keep
    @StatisticDefineInt(a = "hresc", b = -1)
    NetworkMetrics setHighResVideoStop(int value);

    /**
     * 引擎内部音画不同步时长
     */
    @Keep
    @StatisticDefineInt(a = "easyn", b = -1)
    NetworkMetrics setEngineAVAsyncTime(int value);

    /**
     * 网络模块内音画不同步时长
     */
    @Keep
    @StatisticDefineInt(a = "nasyn", b = -1)
    NetworkMetrics setNetworkAVAsyncTime(int value);

    /**
     * 视频采集器名称
     */
    @Keep
    @StatisticDefineString(a = "v_cap_name", b = "")
    NetworkMetrics videoCaptureName(String value);
}
