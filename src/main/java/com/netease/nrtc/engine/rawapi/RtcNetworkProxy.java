/*
 * Proxy settings: a scheme such as SOCKS5 or NRTC_PROXY, plus host, port and credentials.
 */
package com.netease.nrtc.engine.rawapi;

public class RtcNetworkProxy {

    public static final String SOCKS5 = "socks5";

    public static final String NRTC_PROXY = "nrtc_proxy";

    public String scheme;
    public String host;
    public int port;
    public String userName;
    public String userPassword;
}
