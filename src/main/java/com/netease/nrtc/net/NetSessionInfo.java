package com.netease.nrtc.net;

import com.netease.yunxin.base.annotation.Keep;

/**
 * Session addresses that native fills through Netlib.sessionInfo: the turn server and the proxy
 * the session runs through.
 */
@Keep
public class NetSessionInfo {

    @Keep
    public String turnIp;
    @Keep
    public String proxyIp;

    @Keep
    public void reset() {
        turnIp = null;
        proxyIp = null;
    }
}
