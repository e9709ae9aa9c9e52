package com.netease.nrtc.sdk;

/**
 * 网络代理设置，通过 {@link NRtcEx#setNetworkProxy(NRtcNetworkProxy)} 设置，加入频道时交给引擎登录使用
 */
public class NRtcNetworkProxy {
    /**
     * 代理类型，例如 socks5
     */
    public String scheme;
    /**
     * 代理地址
     */
    public String host;
    /**
     * 代理端口
     */
    public int port;
    /**
     * 代理用户名
     */
    public String userName;
    /**
     * 代理密码
     */
    public String userPassword;
}
