package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;
import com.netease.yunxin.base.annotation.Keep;

/**
 * rtc视频统计指标
 */
public interface VideoStats {

    /**
     * uid 通话id
     *
     * @param uid uid值
     * @return 对象
     */
    @StatisticDefineLong(key = "u", defaultValue = 0)
    public @Keep VideoStats setUid(long uid);

    /**
     * videoDecoderBitrate  平均下载码率
     *
     * @param kbps 平均下载码率
     * @return 对象
     */
    @StatisticDefineInt(key = "bc", defaultValue = 0)
    public @Keep VideoStats videoDecoderBitrate(int kbps);

    /**
     * videoFrameInterval 视频帧间隔抖动
     *
     * @param interval 视频帧间隔抖动
     * @return 对象
     */
    @StatisticDefineInt(key = "i", defaultValue = 0)
    public @Keep VideoStats videoFrameInterval(int interval);

    /**
     * videoBitrate 视频码率
     *
     * @param kbps 视频码率
     * @return 对象
     */
    @StatisticDefineLong(key = "bn", defaultValue = 0)
    public @Keep VideoStats videoBitrate(long kbps);

    /**
     * videoResolution 视频分辨率；[W x H]
     *
     * @param resolution 值
     * @return 对象
     */
    @StatisticDefineString(key = "r", defaultValue = "")
    public @Keep VideoStats videoResolution(String resolution);

    /**
     * videoFps; 视频帧率
     *
     * @param fps 视频帧率
     * @return 对象
     */
    @StatisticDefineInt(key = "f", defaultValue = 0)
    public @Keep VideoStats videoFps(int fps);

    /**
     * videoRenderDiftimeOverLowlevelRatio: 视频渲染间隔超过低阈值的比例
     *
     * @param ratio 值
     * @return 对象
     */
    @StatisticDefineInt(key = "vrdolr", defaultValue = 0)
    public @Keep VideoStats videoRenderDiftimeOverLowlevelRatio(int ratio);

    /**
     * videoRenderDiftimeOverHighlevelRatio : 视频渲染间隔超过高阈值的比例
     *
     * @param ratio 值
     * @return 对象
     */
    @StatisticDefineInt(key = "vrdohr", defaultValue = 0)
    public @Keep VideoStats videoRenderDiftimeOverHighlevelRatio(int ratio);

    /**
     * videoJBBufferDelayMax :jitter buffer 最大积压时间
     *
     * @param max 值
     * @return 对象
     */
    @StatisticDefineInt(key = "vJBbdmax", defaultValue = 0)
    public @Keep VideoStats videoJBBufferDelayMax(int max);

    /**
     * videoJBBufferDelayMin: jitter buffer最小积压时间
     *
     * @param min 值
     * @return 对象
     */
    @StatisticDefineInt(key = "vJBbdmin", defaultValue = 0)
    public @Keep VideoStats videoJBBufferDelayMin(int min);

    /**
     * videoFrameRecoverRatio ： FEC 可修复帧百分比
     *
     * @param ratio 值
     * @return 对象
     */
    @StatisticDefineInt(key = "vfrr", defaultValue = 0)
    public @Keep VideoStats videoFrameRecoverRatio(int ratio);

    /**
     * videoRedundancyRate ： FEC 冗余包量百分比
     *
     * @param rate 值
     * @return 对象
     */
    @StatisticDefineInt(key = "vrr", defaultValue = 0)
    public @Keep VideoStats videoRedundancyRate(int rate);

    /**
     * videoLostRate ；视频丢包率
     *
     * @param rate 值
     * @return 对象
     */
    @StatisticDefineInt(key = "vlr", defaultValue = 0)
    public @Keep VideoStats videoLostRate(int rate);

    /**
     * videoRemainLostRate ；视频残余丢包率
     *
     * @param rate 值
     * @return 对象
     */
    @StatisticDefineInt(key = "vrloss", defaultValue = 0)
    public @Keep VideoStats videoRemainLostRate(int rate);

    /**
     * video_stuck ：视频卡顿
     *
     * @param stuckTime 值
     * @return 对象
     */
    @StatisticDefineInt(key = "vstuck", defaultValue = 0)
    public @Keep VideoStats video_stuck(int stuckTime);

    /**
     * vsyncMaxVideoAudioTimestampDiff : 音视频同步最大时间戳差
     *
     * @param maxDiff : 音视频同步最大时间戳差
     * @return 对象
     */
    @StatisticDefineInt(key = "vsyncmtd", defaultValue = 0)
    public @Keep VideoStats vsyncMaxVideoAudioTimestampDiff(int maxDiff);

    /**
     * :vsyncDecodeOnlyFrame ;音视频同步统计只解码未显示帧数
     *
     * @param decodeOnlyFrames 未显示数量
     * @return this
     */
    @StatisticDefineInt(key = "vsyncdon", defaultValue = 0)
    public @Keep VideoStats vsyncDecodeOnlyFrame(int decodeOnlyFrames);

    /**
     * videoDecodeStuckTime ；视频解码累计等待时长
     *
     * @param decodeStuckMs 解码累计等待时长
     * @return this
     */
    @StatisticDefineInt(key = "vst", defaultValue = -1)
    public @Keep VideoStats videoDecodeStuckTime(int decodeStuckMs);

    /**
     * videoJitterBufferWaitTime： 视频JB累计等待
     *
     * @param jbWaitTime 等待值
     * @return this
     */
    @StatisticDefineInt(key = "vjbd", defaultValue = -1)
    public @Keep VideoStats videoJitterBufferWaitTime(int jbWaitTime);

    /**
     * videoBuildFreamTime ；视频打包累计耗时
     *
     * @param buildFreamTime 视频打包累计耗时
     * @return this
     */
    @StatisticDefineInt(key = "vframed", defaultValue = -1)
    public @Keep VideoStats videoBuildFreamTime(int buildFreamTime);

    /**
     * videoDecodeUsageMs; 视频累计解码时长
     *
     * @param usageMsVideoDecode 累计解码时长
     * @return this
     */
    @StatisticDefineInt(key = "vdecms", defaultValue = -1)
    public @Keep VideoStats videoDecodeUsageMs(int usageMsVideoDecode);

    /**
     * videoCodec : 视频编解码类型
     *
     * @param codec 值
     * @return this
     */
    @StatisticDefineString(key = "vcodec", defaultValue = "")
    public @Keep VideoStats videoCodec(String codec);
}
