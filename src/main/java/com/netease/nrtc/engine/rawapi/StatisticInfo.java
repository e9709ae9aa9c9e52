/*
 * Collects total traffic byte counts and per-channel audio receive and send counters in public
 * mutable holders. toString flattens them into one compact log line.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.HashMap;
import java.util.Map;

public class StatisticInfo {
	public static class TrafficStat {
		public long RX;//download total bytes
		public long TX;//upload total bytes
	}

	public static class VoEStatRX {
		public int gap;
		public int out;
		public int freeze;
	}

	public static class VoEStatTX {
		public int receive;
		public int record;
	}

	
	public VoEStatTX voEStatTX = new VoEStatTX();
	/**
	 * Keyed by channel id, with one VoEStatRX per channel. Because this is a HashMap, the order of
	 * entries in toString is unspecified.
	 */
	public Map<Long, VoEStatRX> voEStatRXMap = new HashMap<Long, VoEStatRX>();
	public TrafficStat trafficStat = new TrafficStat();
	
	/**
	 * With RX=10, TX=20, one channel 7 having gap 1, out 0 and freeze 2, and receive 3, record 4,
	 * the result is Traffic=>{rx:10 tx:20}#VoERX=>{[c:7 g:1 o:0 f:2]}#VoETX=>{receive:3 record:4}.
	 * An empty map yields #VoERX=>{} and channel entries are not separated.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Traffic=>{");
		{
		    sb.append("rx:").append(trafficStat.RX).append(" ");
			sb.append("tx:").append(trafficStat.TX).append("}");
		}
		sb.append("#VoERX=>{");
		for(Map.Entry<Long, StatisticInfo.VoEStatRX> u:voEStatRXMap.entrySet()) {
			sb.append("[");
			sb.append("c:").append(u.getKey()).append(" "); //channel
			sb.append("g:").append(u.getValue().gap).append(" "); //packet gap
			sb.append("o:").append(u.getValue().out).append(" "); //out of order
			sb.append("f:").append(u.getValue().freeze).append("]"); //freeze
		}
		sb.append("}");
		sb.append("#VoETX=>{");
		{
			sb.append("receive:").append(voEStatTX.receive).append(" ");
			sb.append("record:").append(voEStatTX.record).append("}");
		}
		return sb.toString();
	}
}
