/*
 * Declares a chained setter for each transmit-side statistic, and every method returns
 * TxStatsSetter so several values can be set in one expression. Most setters carry @Keep and an
 * annotation that pairs a short key name with a value of matching type: int, long, String or int
 * array. Four setters, for scale, level, channel and mode, carry neither, so nothing in this
 * interface gives them a key. The interface holds no state; whatever implements it decides where
 * the values go.
 */
package com.netease.nrtc.monitor.statistics.define;

import com.netease.nrtc.base.annotation.Keep;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInts;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;

public interface TxStatsSetter
{

    /**
     * Key strings are short and often differ from the method names, so match a reported field to
     * its setter by key rather than by method name. Each key appears only once in this interface.
     */
    @StatisticDefineInt(name = "rtt", value = 0)
    @Keep
    TxStatsSetter setTxRtt(int value);

    /**
     * Despite the method name, this value is recorded under the key rtt_mdev.
     */
    @StatisticDefineInt(name = "rtt_mdev", value = 0)
    @Keep
    TxStatsSetter setTxJitter(int value);

    @StatisticDefineInt(name = "a_lost", value = 0)
    @Keep
    TxStatsSetter setTxAudioLostRate(int value);

    @StatisticDefineInt(name = "v_lost", value = 0)
    @Keep
    TxStatsSetter setTxVideoLostRate(int value);

    @StatisticDefineInt(name = "a_fps", value = 0)
    @Keep
    TxStatsSetter setTxAudioPacketsPerSecond(int a_fps);

    @StatisticDefineInt(name = "v_fps", value = 0)
    @Keep
    TxStatsSetter setTxVideoPacketsPerSecond(int v_fps);

    @StatisticDefineInt(name = "set_v_fps", value = 0)
    @Keep
    TxStatsSetter videoClientSetFps(int value);

    @StatisticDefineInt(name = "qos_v_fps", value = 0)
    @Keep
    TxStatsSetter videoQosSetFps(int value);

    /**
     * From here the rate setters take long and use StatisticDefineLong, while vd_kbps, vrl_kbps
     * and pad_kbps below go back to int, so a parameter type and its annotation type must change
     * together.
     */
    @StatisticDefineLong(name = "set_v_kbps", value = 0)
    @Keep
    TxStatsSetter videoClientSetRate(long value);

    @StatisticDefineLong(name = "qos_v_kbps", value = 0)
    @Keep
    TxStatsSetter videoQosSetRate(long value);

    /**
     * Keys ending in _n pair with the unsuffixed ones: audioNetworkRate reports real_a_kbps_n and
     * audioEncoderRate reports real_a_kbps, and the video pair follows the same pattern.
     */
    @StatisticDefineLong(name = "real_a_kbps_n", value = 0)
    @Keep
    TxStatsSetter audioNetworkRate(long value);

    @StatisticDefineLong(name = "real_a_kbps", value = 0)
    @Keep
    TxStatsSetter audioEncoderRate(long value);

    @StatisticDefineLong(name = "real_v_kbps_n", value = 0)
    @Keep
    TxStatsSetter videoNetworkRate(long value);

    @StatisticDefineLong(name = "real_v_kbps", value = 0)
    @Keep
    TxStatsSetter videoEncoderRate(long value);

    @StatisticDefineInt(name = "vd_kbps", value = 0)
    @Keep
    TxStatsSetter videoDelayNewBitrate(int value);

    @StatisticDefineInt(name = "vrl_kbps", value = 0)
    @Keep
    TxStatsSetter videoRttAndLostNewBitrate(int value);

    @StatisticDefineInt(name = "pad_kbps", value = 0)
    @Keep
    TxStatsSetter paddingSendBitrate(int value);

    @StatisticDefineInt(name = "vrr", value = 0)
    @Keep
    TxStatsSetter videoRedundancyRate(int value);

    @StatisticDefineInt(name = "vdfn", value = 0)
    @Keep
    TxStatsSetter videoDropFrameNum(int value);

    @StatisticDefineInt(name = "vin", value = 0)
    @Keep
    TxStatsSetter videoIframeNum(int value);

    @StatisticDefineInt(name = "set_v_quality", value = 0)
    @Keep
    TxStatsSetter videoClientSetQuality(int value);

    /**
     * This is the only String-valued statistic, and its annotation gives an empty string where the
     * numeric setters give 0.
     */
    @StatisticDefineString(name = "real_v_res", value = "")
    @Keep
    TxStatsSetter videoSenderResolution(String res);

    @StatisticDefineInt(name = "v_cap_fps", value = 0)
    @Keep
    TxStatsSetter videoCaptureFps(int value);

    TxStatsSetter setScale(float value);

    TxStatsSetter setLevel(int value);

    TxStatsSetter setChannel(int value);

    TxStatsSetter setMode(int value);

    @StatisticDefineInt(name = "a_volume", value = 0)
    @Keep
    TxStatsSetter audioVolume(int value);

    @StatisticDefineInt(name = "arr", value = 0)
    @Keep
    TxStatsSetter audioRedRate(int value);

    @StatisticDefineInt(name = "a_cap_volume", value = 0)
    @Keep
    TxStatsSetter audioCaptureVolume(int value);

    @StatisticDefineInt(name = "vljf", value = 0)
    @Keep
    TxStatsSetter longJumpFrameFlag(int value);

    @StatisticDefineInt(name = "ov", value = 0)
    @Keep
    TxStatsSetter otherNetLibVersion(int value);

    @StatisticDefineInt(name = "bndmax", value = 0)
    @Keep
    TxStatsSetter bweNetDelayMax(int value);

    @StatisticDefineInt(name = "bndmin", value = 0)
    @Keep
    TxStatsSetter bweNetDelayMin(int value);

    @StatisticDefineLong(name = "v_p_k", value = 0)
    @Keep
    TxStatsSetter videoPFrameK(long value);

    @StatisticDefineLong(name = "v_p_n", value = 0)
    @Keep
    TxStatsSetter videoPFrameN(long value);

    @StatisticDefineLong(name = "a_k", value = 0)
    @Keep
    TxStatsSetter audioK(long value);

    @StatisticDefineLong(name = "a_n", value = 0)
    @Keep
    TxStatsSetter audioN(long value);

    /**
     * This is the only array-valued setter, and it is annotated with value 1 where every other
     * numeric annotation uses 0.
     */
    @StatisticDefineInts(name = "ld", value = 1)
    @Keep
    TxStatsSetter lostDistribution(int[] values);

    /**
     * These six packet counters take int, while ArqStats holds counters of the same names as long,
     * so a value above Integer.MAX_VALUE needs narrowing before it can be passed.
     */
    @StatisticDefineInt(name = "vtp", value = 0)
    @Keep
    TxStatsSetter video_total_ptks(int value);

    @StatisticDefineInt(name = "vap", value = 0)
    @Keep
    TxStatsSetter video_arq_pkts(int value);

    @StatisticDefineInt(name = "vmrp", value = 0)
    @Keep
    TxStatsSetter video_max_respond_pkts(int value);

    @StatisticDefineInt(name = "atp", value = 0)
    @Keep
    TxStatsSetter audio_total_ptks(int value);

    @StatisticDefineInt(name = "aap", value = 0)
    @Keep
    TxStatsSetter audio_arq_pkts(int value);

    @StatisticDefineInt(name = "amrp", value = 0)
    @Keep
    TxStatsSetter audio_max_respond_pkts(int value);
}
