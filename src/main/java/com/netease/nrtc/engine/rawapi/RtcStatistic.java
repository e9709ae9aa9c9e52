/*
 * Collects one snapshot of voice and traffic statistics and turns it into a compact log string.
 * The constructor creates empty holders, so toString meets no null field unless a caller replaces
 * one. The received-voice map is raw, and its values must be VoiceStatRX, because reading gap on
 * any other value throws ClassCastException.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.statistics.TrafficStat;
import com.netease.nrtc.sdk.common.statistics.VoiceStatRX;
import com.netease.nrtc.sdk.common.statistics.VoiceStatTX;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RtcStatistic {

    public VoiceStatTX voiceStatTX;
    public Map voiceStatRXMap;
    public TrafficStat trafficStat;

    public RtcStatistic() {
        voiceStatTX = new VoiceStatTX();
        voiceStatRXMap = new HashMap();
        trafficStat = new TrafficStat();
    }

    public String toString() {
        StringBuilder stringBuilder;
        (stringBuilder = new StringBuilder()).append("Traffic=>{rx:").append(trafficStat.RX).append(" ");
        stringBuilder.append("tx:").append(trafficStat.TX).append("}");
        stringBuilder.append("#VoERX=>{");
        // Entries appear in HashMap iteration order, which is not sorted by key, and an empty map
        // prints just #VoERX=>{}.
        final Iterator<Map.Entry<Object, VoiceStatRX>> voiceIterator = voiceStatRXMap.entrySet().iterator();
        while (voiceIterator.hasNext()) {
            final Map.Entry<Object, VoiceStatRX> next = voiceIterator.next();
            stringBuilder.append("[c:").append(next.getKey()).append(" ");
            stringBuilder.append("g:").append(next.getValue().gap).append(" ");
            stringBuilder.append("o:").append(next.getValue().out).append(" ");
            stringBuilder.append("f:").append(next.getValue().freeze).append("]");
        }
        stringBuilder.append("}");
        stringBuilder.append("#VoETX=>{receive:");
        stringBuilder.append("record:").append(voiceStatTX.record).append("}");
        return stringBuilder.toString();
    }
}
