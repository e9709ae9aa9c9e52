/*
 * Setter interface behind StatsReport's audio-order proxy. Each annotation gives the JSON key and
 * default, and each method returns the interface so proxy calls chain.
 */
package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.yunxin.base.annotation.Keep;

public interface AudioOrderStatsFields {
    @StatisticDefineLong(key = "u", defaultValue = 0)
    @Keep AudioOrderStatsFields setUid(long uid);

    @StatisticDefineInt(key = "disos", defaultValue = 0)
    @Keep AudioOrderStatsFields setDisOrderScale(int secs);

    @StatisticDefineInt(key = "disoc", defaultValue = 0)
    @Keep AudioOrderStatsFields setDisOrderCount(int secs);
}
