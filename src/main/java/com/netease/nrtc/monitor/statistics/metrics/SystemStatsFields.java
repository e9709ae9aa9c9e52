/*
 * Setter interface for device and playback statistics, in the annotated form StatsProxyGroup
 * reads. It mixes int and float fields, and each method returns the interface for chaining.
 */
package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineFloat;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.yunxin.base.annotation.Keep;

public interface SystemStatsFields {
    @StatisticDefineInt(key = "a_p_volume", defaultValue = 0)
    @Keep
    SystemStatsFields setAudioPlaybackVolume(int volume);

    @StatisticDefineInt(key = "ov", defaultValue = 0)
    @Keep
    SystemStatsFields otherNetLibVersion(int version);

    @StatisticDefineInt(key = "a_c_interval", defaultValue = 0)
    @Keep
    SystemStatsFields setAudioCollectInterval(int interval);

    @StatisticDefineInt(key = "a_p_interval", defaultValue = 0)
    @Keep
    SystemStatsFields setAudioPlaybackInterval(int interval);

    @StatisticDefineInt(key = "sample_interval", defaultValue = 0)
    @Keep
    SystemStatsFields setSampleInterval(int interval);

    /**
     * Float fields with 0.0f defaults. Their keys are used verbatim as JSON names, upper case
     * included.
     */
    @StatisticDefineFloat(key = "CPU_system", defaultValue = 0.0f)
    @Keep
    SystemStatsFields setSystemCPURatio(float ratio);

    @StatisticDefineFloat(key = "CPU_app", defaultValue = 0.0f)
    @Keep
    SystemStatsFields setAppCPURatio(float ratio);
}
