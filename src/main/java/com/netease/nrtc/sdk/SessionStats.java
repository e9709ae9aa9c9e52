/*
 * Carries a session's traffic totals in bytes, received and sent, as two public counters.
 */
package com.netease.nrtc.sdk;

public class SessionStats {
    /**
     * 接收的字节数
     */
    public long trafficStatRX;

    /**
     * 发送的字节数
     */
    public long trafficStatTX;
}
