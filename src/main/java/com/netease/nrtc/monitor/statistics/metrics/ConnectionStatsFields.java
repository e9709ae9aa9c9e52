/*
 * Setter interface for connection-level statistics, in the same annotated form the StatsProxyGroup
 * proxies use. Each method's annotation gives a JSON key and a default, and each method returns
 * the interface for chaining. It mixes five single-value annotation kinds: string, int, long,
 * boolean and float.
 */
package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineBoolean;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineFloat;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;
import com.netease.yunxin.base.annotation.Keep;

public interface ConnectionStatsFields {
    /**
     * @param ip turn服务器ip
     */
    @StatisticDefineString(key = "turn_ip", defaultValue = "0.0.0.0")
    @Keep
    ConnectionStatsFields setTurnIp(String ip);

    /**
     * @param ip proxy服务器ip
     */
    @StatisticDefineString(key = "proxy_ip", defaultValue = "")
    @Keep
    ConnectionStatsFields setProxyIp(String ip);

    /**
     * Not every default here is zero: the state defaults to 200, and the grayscale types below
     * default to 1, 2, 1 and 3.
     */
    @StatisticDefineInt(key = "connect_state", defaultValue = 200)
    @Keep
    ConnectionStatsFields setConnectState(int state);

    /**
     * Uses the key "uid" here, unlike the one-letter "u" used by the audio interfaces.
     */
    @StatisticDefineLong(key = "uid", defaultValue = 0L)
    @Keep
    ConnectionStatsFields setUid(long uid);

    @StatisticDefineLong(key = "cid", defaultValue = 0L)
    @Keep
    ConnectionStatsFields setChannelId(long cid);

    @StatisticDefineString(key = "push_url", defaultValue = "")
    @Keep
    ConnectionStatsFields setPushUrl(String url);

    /**
     * The only boolean field in these interfaces.
     */
    @StatisticDefineBoolean(key = "p2p", defaultValue = false)
    @Keep
    ConnectionStatsFields setPeerToPeer(boolean enabled);

    @StatisticDefineInt(key = "audio_JB_strategy", defaultValue = 0)
    @Keep
    ConnectionStatsFields setAudioJBStrategy(int type);

    @StatisticDefineInt(key = "qos_grayscale_type1", defaultValue = 1)
    @Keep
    ConnectionStatsFields setQosGrayScaleType1(int type);

    @StatisticDefineInt(key = "qos_grayscale_type2", defaultValue = 2)
    @Keep
    ConnectionStatsFields setQosGrayScaleType2(int type);

    @StatisticDefineInt(key = "qos_grayscale_type3", defaultValue = 1)
    @Keep
    ConnectionStatsFields setQosGrayScaleType3(int type);

    @StatisticDefineInt(key = "qos_grayscale_type4", defaultValue = 3)
    @Keep
    ConnectionStatsFields setQosGrayScaleType4(int type);


    @StatisticDefineInt(key = "apm_aec_delay", defaultValue = 0)
    @Keep
    ConnectionStatsFields setApmAecDelay(int delay);

    /**
     * The int literal 0 is widened to the float default 0.0f.
     */
    @StatisticDefineFloat(key = "apm_aec_nonlinear", defaultValue = 0)
    @Keep
    ConnectionStatsFields setApmAecNonlinear(float nonlinear);

    @StatisticDefineInt(key = "apm_aec_type", defaultValue = 0)
    @Keep
    ConnectionStatsFields setApmAecType(int type);

    /**
     * These audio processing settings default to -1, while the delay, nonlinear and type fields
     * above default to 0.
     */
    @StatisticDefineInt(key = "apm_aec_compress_level", defaultValue = -1)
    @Keep
    ConnectionStatsFields setApmAecCompressLevel(int level);

    @StatisticDefineInt(key = "apm_ns_type", defaultValue = -1)
    @Keep
    ConnectionStatsFields setApmNsType(int type);

    @StatisticDefineInt(key = "apm_ns_level", defaultValue = -1)
    @Keep
    ConnectionStatsFields setApmNsLevel(int level);

    @StatisticDefineInt(key = "apm_agc_type", defaultValue = -1)
    @Keep
    ConnectionStatsFields setApmAgcType(int type);

    @StatisticDefineInt(key = "smm", defaultValue = 0)
    @Keep
    ConnectionStatsFields setLocalSimulcastModel(int model);

    @StatisticDefineString(key = "v_cap_name", defaultValue = "")
    @Keep
    ConnectionStatsFields setVideoCaptureName(String name);
}
