package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;
import com.netease.nrtc.base.annotation.Keep;

/**
 * Statistic report item specification  <br/>
 * <pre>  视频数据有关的统计上报项</pre>
 */
public interface VideoMetrics {
    /**
     * 用户uid
     */
    @Keep
    @StatisticDefineLong(a = "u", b = 0)
    VideoMetrics setUid(long value);

    /**
     * 视频解码码率
     */
    @Keep
    @StatisticDefineInt(a = "bc", b = 0)
    VideoMetrics videoDecoderBitrate(int value);

    /**
     * 视频帧间隔
     */
    @Keep
    @StatisticDefineInt(a = "i", b = 0)
    VideoMetrics videoFrameInterval(int value);

    /**
     * 视频码率
     */
    @Keep
    @StatisticDefineLong(a = "bn", b = 0)
    VideoMetrics videoBitrate(long value);

    /**
     * 视频实际分辨率
     */
    @Keep
    @StatisticDefineString(a = "r", b = "")
    VideoMetrics videoResolution(String value);

    /**
     * 视频帧率
     */
    @Keep
    @StatisticDefineInt(a = "f", b = 0)
    VideoMetrics videoFps(int value);

    /**
     * 视频渲染延时过长-低限比率
     */
    @Keep
    @StatisticDefineInt(a = "vrdolr", b = 0)
    VideoMetrics videoRenderDiftimeOverLowlevelRatio(int value);

    /**
     * 视频渲染延时过长-高限比率
     */
    @Keep
    @StatisticDefineInt(a = "vrdohr", b = 0)
    VideoMetrics videoRenderDiftimeOverHighlevelRatio(int value);

    /**
     * 视频jitter buffer最大缓冲延时
     */
    @Keep
    @StatisticDefineInt(a = "vJBbdmax", b = 0)
    VideoMetrics videoJBBufferDelayMax(int value);

    /**
     * 视频jitter buffer最小缓冲延时
     */
    @Keep
    @StatisticDefineInt(a = "vJBbdmin", b = 0)
    VideoMetrics videoJBBufferDelayMin(int value);

    /**
     * 视频帧修复率
     */
    @Keep
    @StatisticDefineInt(a = "vfrr", b = 0)
    VideoMetrics videoFrameRecoverRatio(int value);

    /**
     * 视频冗余率
     */
    @Keep
    @StatisticDefineInt(a = "vrr", b = 0)
    VideoMetrics videoRedundancyRate(int value);

    /**
     * 视频丢包率
     */
    @Keep
    @StatisticDefineInt(a = "vlr", b = 0)
    VideoMetrics videoLostRate(int value);

    /**
     * 视频重传失败数
     */
    @Keep
    @StatisticDefineInt(a = "vrfc", b = 0)
    VideoMetrics video_retransmit_failed_count(int value);

    /**
     * 视频重传延迟
     */
    @Keep
    @StatisticDefineInt(a = "vad", b = 0)
    VideoMetrics video_arq_delay(int value);

    /**
     * 视频卡顿
     */
    @Keep
    @StatisticDefineInt(a = "vstuck", b = 0)
    VideoMetrics video_stuck(int value);

    /**
     * 音视频时间戳最大差值
     */
    @Keep
    @StatisticDefineInt(a = "vsyncmtd", b = 0)
    VideoMetrics vsyncMaxVideoAudioTimestampDiff(int value);

    /**
     * 音视频同步时仅解码的视频帧次数
     */
    @Keep
    @StatisticDefineInt(a = "vsyncdon", b = 0)
    VideoMetrics vsyncDecodeOnlyFrame(int value);

    /**
     * 视频加速渲染(轻)的次数
     */
    @Keep
    @StatisticDefineInt(a = "vsyncasn", b = 0)
    VideoMetrics vsyncVideoAccelerateSlowNum(int value);

    /**
     * 视频加速渲染(中)的次数
     */
    @Keep
    @StatisticDefineInt(a = "vsyncamn", b = 0)
    VideoMetrics vsyncVideoAccelerateMediumNum(int value);

    /**
     * 视频加速渲染(重)的次数
     */
    @Keep
    @StatisticDefineInt(a = "vsyncafn", b = 0)
    VideoMetrics vsyncVideoAccelerateFastNum(int value);

    /**
     * 视频减速渲染(轻)的次数
     */
    @Keep
    @StatisticDefineInt(a = "vsyncdsn", b = 0)
    VideoMetrics vsyncVideoDecelerateSlowNum(int value);

    /**
     * 视频减速渲染(中)的次数
     */
    @Keep
    @StatisticDefineInt(a = "vsyncdmn", b = 0)
    VideoMetrics vsyncVideoDecelerateMediumNum(int value);

    /**
     * 视频减速渲染(重)的次数
     */
    @Keep
    @StatisticDefineInt(a = "vsyncdfn", b = 0)
    VideoMetrics vsyncVideoDecelerateFastNum(int value);

    /**
     * 视频解码卡顿时间
     */
    @Keep
    @StatisticDefineInt(a = "vst", b = -1)
    VideoMetrics videoDecodeStuckTime(int value);

    /**
     * 视频抖动缓冲区等待时间
     */
    @Keep
    @StatisticDefineInt(a = "vjbd", b = -1)
    VideoMetrics videoJitterBufferWaitTime(int value);

    /**
     * 视频帧buildtime
     */
    @Keep
    @StatisticDefineInt(a = "vframed", b = -1)
    VideoMetrics videoBuildFreamTime(int value);

    /**
     * 视频解码耗时(ms)
     */
    @Keep
    @StatisticDefineInt(a = "vdecms", b = -1)
    VideoMetrics videoDecodeUsageMs(int value);

    /**
     * 视频编解码器索引
     */
    @Keep
    @StatisticDefineInt(a = "vcodeci", b = -1)
    VideoMetrics videoCodecIndex(int value);

    /**
     * 视频硬件编解码发生降级
     */
    @Keep
    @StatisticDefineInt(a = "vhwfb", b = -1)
    VideoMetrics videoHwFallback(int value);

}
