/*
 * Mutable holder of the settings for joining a channel: user and channel ids, server address
 * lists, encryption token, transport switches and limits. Callers fill the public fields directly.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.engine.impl.TraceConfig;

import java.util.List;

public class RtcConfig {
    public long userId;
    // proxy ip域名列表
    public List<String> proxy;
    // turn链接列表
    public List<List<String>> turn;
    // 拨测链接列表
    public List<String> detect;
    // 代理连接
    public List<String> reproxy;
    // appkey渠道，默认填写0
    public int appKeyChannel = 0;

    public long channel;

    /**
     * Both user types are single bytes, so only values from -128 to 127 fit.
     */
    public byte userType;
    public byte peerUserType;

    public byte[] encryptToken;
    public int encrypt_type = 0;

    // 是否启用p2p
    public boolean p2p = true;
    // 是否启用多通道打洞
    public boolean dTunnel = true;

    public RtcNetworkProxy networkProxy = null;

    /**
     * gpl开关，默认关闭
     */
    public boolean gpl = false;

    /**
     * 房间服务器Token
     */
    public String roomServerToken = "";

    /**
     * 是否灰度
     */
    public boolean grayReleased = false;

    /**
     * 设置最大传输的视频质量，默认为5
     */
    public int limitVideoQuality = 5;

    /**
     * 日志跟踪
     */
    public TraceConfig logTrace = null;

    @Override
    public String toString() {
        // Only part of the state is printed: reproxy, appKeyChannel, encryptToken, encrypt_type,
        // networkProxy, roomServerToken and logTrace are left out of this text.
        return "RtcConfig{" +
                "userId=" + userId +
                ", proxy=" + proxy +
                ", turn=" + turn +
                ", detect=" + detect +
                ", channel=" + channel +
                ", userType=" + userType +
                ", peerUserType=" + peerUserType +
                ", p2p=" + p2p +
                ", dTunnel=" + dTunnel +
                ", gpl=" + gpl +
                ", grayReleased=" + grayReleased +
                ", limitVideoQuality=" + limitVideoQuality +
                '}';
    }
}
