/*
 * Setter interface behind StatsReport's audio proxy. Each method's annotation picks the handler
 * kind by type and names the JSON key, and each method returns the interface for chaining.
 */
package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.yunxin.base.annotation.Keep;

public interface AudioStatsFields {
    /**
     * Key "u" also appears in AudioOrderStatsFields. StatsReport.parseInto puts the two into
     * separate JSON sections, so they do not mix.
     */
    @StatisticDefineLong(key = "u", defaultValue = 0)
    @Keep AudioStatsFields setUid(long uid);

    /**
     * Keys within this interface must stay distinct, because StatsProxyGroup.parseInto puts
     * handlers with equal keys into one shared array.
     */
    @StatisticDefineInt(key = "g", defaultValue = 0)
    @Keep AudioStatsFields voiceGap(int secs);

    @StatisticDefineInt(key = "c", defaultValue = 0)
    @Keep AudioStatsFields voiceCount(int secs);

    @StatisticDefineInt(key = "bc", defaultValue = 0)
    @Keep AudioStatsFields audioDecoderBitrate(int bitrate);

    /**
     * Takes a long and uses StatisticDefineLong, while the decoder bitrate above is an int field.
     * On each method the annotation kind follows the parameter type.
     */
    @StatisticDefineLong(key = "bn", defaultValue = 0)
    @Keep AudioStatsFields audioBitrate(long bitrate);

    @StatisticDefineInt(key = "alr", defaultValue = 0)
    @Keep AudioStatsFields audioLostRate(int rate);

    @StatisticDefineInt(key = "arloss", defaultValue = 0)
    @Keep AudioStatsFields audioRemainLostRate(int rate);

    @StatisticDefineInt(key = "jbD", defaultValue = 0)
    @Keep AudioStatsFields audiojbDelay(int delay);

    @StatisticDefineInt(key = "astuck", defaultValue = 0)
    @Keep AudioStatsFields audioStuck(int rate);

    @StatisticDefineInt(key = "asyncmtd", defaultValue = 0)
    @Keep AudioStatsFields asyncMaxAudioVideoTimestampDiff(int value);

    @StatisticDefineInt(key = "asyncjpd", defaultValue = 0)
    @Keep AudioStatsFields asyncAudioJitterbufferExtraDelay(int value);

    @StatisticDefineInt(key = "jbPu", defaultValue = 0)
    @Keep AudioStatsFields jbPutInPktNum(int num);

    @StatisticDefineInt(key = "jbFS", defaultValue = 0)
    @Keep AudioStatsFields jbFrameListSize(int size);

    @StatisticDefineInt(key = "jbFES", defaultValue = 0)
    @Keep AudioStatsFields jbFrameListEffSize(int size);

    @StatisticDefineInt(key = "jitter95", defaultValue = 0)
    @Keep AudioStatsFields jbFrameListEffSize95(int size);

    @StatisticDefineInt(key = "loss400", defaultValue = 0)
    @Keep AudioStatsFields jbLoss400(int loss);
}
