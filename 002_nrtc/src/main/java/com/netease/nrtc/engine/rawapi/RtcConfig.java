/*
 * Plain settings holder for joining a channel, passed to joinChannel with a channel id. The caller
 * fills in the public fields, including the nested proxy settings. Nothing here checks or derives
 * any field.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.List;

public class RtcConfig {
    /**
     * 网络代理设置
     */
    public static class NetworkProxy {
        /**
         * This is the only scheme value defined here. The scheme field is a free string and is not
         * checked against it.
         */
        public static final String SOCKS5 = "socks5";
        /**
         * 代理地址
         */
        public String host;
        /**
         * 端口号
         */
        public int port;
        /**
         * 认证用户名
         */
        public String userName;
        /**
         * 认证密码
         */
        public String userPassword;
        /**
         * 代理协议
         */
        public String scheme;
    }
    /**
     * 自己的id
     */
    public long userId;

    /**
     * 自己的类型
     */
    public byte userType;

    /**
     * 对端的类型
     */
    public byte peerUserType;

    /**
     * 加密类型
     */
    public int encrypt_type = 0;
    /**
     * 加密的token
     */
    public byte[] encryptToken;

    public int appKeyChannel = 0;

    /**
     * 频道id
     */
    public long channel;

    /**
     * Both p2p and dTunnel default to true, so a caller must set them to false to turn either off.
     */
    public boolean p2p = true;

    public boolean dTunnel = true;

    /**
     * 网络代理
     */
    public NetworkProxy networkProxy = null;

    public boolean gpl = false;

    /**
     * Defaults to the empty string rather than null, unlike turn and proxy, which stay null unless
     * set.
     */
    public String roomServerToken = "";

    public List<List<String>> turn;

    public List<String> proxy;

    public boolean grayReleased = false;

    /**
     * 限制视频清晰度
     */
    public int limitVideoQuality = 5;
}
