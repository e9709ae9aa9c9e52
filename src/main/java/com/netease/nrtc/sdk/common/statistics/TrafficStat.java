package com.netease.nrtc.sdk.common.statistics;

/**
 * Counters are long so large running totals don't overflow an int.
 */
public class TrafficStat {
    public long RX; // sdk 收到的网络流量
    public long TX; // sdk 发出的网络流量
}
