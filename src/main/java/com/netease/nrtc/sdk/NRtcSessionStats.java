/*
 * Holds one session's statistics: sent-voice counters, a raw map of received-voice stats, and
 * traffic totals. The constructor gives each field an empty object.
 */
package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.common.statistics.TrafficStat;
import com.netease.nrtc.sdk.common.statistics.VoiceStatTX;

import java.util.HashMap;
import java.util.Map;

public class NRtcSessionStats {

    public VoiceStatTX voiceStatTX;
    public Map voiceStatRX;
    public TrafficStat trafficStat;

    public NRtcSessionStats() {
        voiceStatTX = new VoiceStatTX();
        voiceStatRX = new HashMap();
        trafficStat = new TrafficStat();
    }
}
