/*
 * Setter interface behind VideoStatsGroup's proxy. Each method's annotation picks an int, long or
 * string handler and names the JSON key under which parseInto collects its values. Each method
 * returns the interface so calls chain.
 */
package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;
import com.netease.yunxin.base.annotation.Keep;

public interface VideoStatsFields {

    /**
     * Keys must stay unique within this interface, since handlers with equal keys share one JSON
     * array when parsed.
     */
    @StatisticDefineInt(key = "stream_level", defaultValue = 0)
    @Keep
    VideoStatsFields setStreamLevel(int level);

    /**
     * Two similar keys carry different types: real_v_kbps_n is a long here, while real_v_kbps
     * below is an int.
     */
    @StatisticDefineLong(key = "real_v_kbps_n", defaultValue = 0)
    @Keep
    VideoStatsFields videoNetworkRate(long rate);

    @StatisticDefineInt(key = "vrr", defaultValue = 0)
    @Keep
    VideoStatsFields videoRedundancyRate(int rate);

    @StatisticDefineInt(key = "vdfn", defaultValue = 0)
    @Keep
    VideoStatsFields videoDropFrameNum(int num);

    @StatisticDefineInt(key = "vin", defaultValue = 0)
    @Keep
    VideoStatsFields videoIframeNum(int num);

    @StatisticDefineLong(key = "v_p_k", defaultValue = 0)
    @Keep
    VideoStatsFields videoPFrameK(long value);

    @StatisticDefineLong(key = "v_p_n", defaultValue = 0)
    @Keep
    VideoStatsFields videoPFrameN(long value);

    /**
     * Defaults to -1 rather than 0, as do the two encoder settings at the end.
     */
    @StatisticDefineInt(key = "avg_qp", defaultValue = -1)
    @Keep
    VideoStatsFields setAvgQP(int qp);

    @StatisticDefineInt(key = "qos_v_fps", defaultValue = 0)
    @Keep
    VideoStatsFields videoQosSetFps(int fps);

    /**
     * The method and key names differ here; the JSON output uses the key v_fps.
     */
    @StatisticDefineInt(key = "v_fps", defaultValue = 0)
    @Keep
    VideoStatsFields setTxVideoPacketsPerSecond(int fps);

    @StatisticDefineInt(key = "real_v_kbps", defaultValue = 0)
    @Keep
    VideoStatsFields videoEncoderRate(int rate);

    @StatisticDefineLong(key = "qos_v_kbps", defaultValue = 0)
    @Keep
    VideoStatsFields videoQosSetRate(long rate);

    @StatisticDefineInt(key = "vljf", defaultValue = 0)
    @Keep
    VideoStatsFields longJumpFrameFlag(int flag);

    @StatisticDefineInt(key = "vfkm", defaultValue = 0)
    @Keep
    VideoStatsFields videoFrameKMin(int mul10);

    /**
     * The string fields in this interface default to the empty string.
     */
    @StatisticDefineString(key = "real_v_res", defaultValue = "")
    @Keep
    VideoStatsFields videoSenderResolution(String resolution);

    @StatisticDefineInt(key = "vrdb", defaultValue = 0)
    @Keep
    VideoStatsFields videoRemoteBandwidthLimit(int bandwidth);

    @StatisticDefineInt(key = "avg_en_usage", defaultValue = 0)
    @Keep
    VideoStatsFields avgEncodeUsage(int value);

    @StatisticDefineInt(key = "avg_jump_fr", defaultValue = 0)
    @Keep
    VideoStatsFields avgJumpFrameRate(int value);

    @StatisticDefineInt(key = "avg_over_en_rate", defaultValue = 0)
    @Keep
    VideoStatsFields avgOverFrameRate(int value);

    @StatisticDefineInt(key = "vencms", defaultValue = 0)
    @Keep
    VideoStatsFields videoEncodeUsageMs(int value);

    @StatisticDefineString(key = "vcodec", defaultValue = "")
    @Keep
    VideoStatsFields videoCodec(String codec);

    @StatisticDefineInt(key = "venc_force_i", defaultValue = -1)
    @Keep
    VideoStatsFields videoEncForceIFrame(int value);

    @StatisticDefineInt(key = "venc_gop", defaultValue = -1)
    @Keep
    VideoStatsFields videoEncGop(int value);
}
