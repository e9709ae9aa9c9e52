package com.netease.nrtc.utility.proxy;

/**
 * Client side of the network proxy set through NRtcEx.setNetworkProxy. The engine hears it
 * through ProxyListener; the proxy connection itself is made by the media engine at login.
 */
public class ProxyClient {

    public interface ProxyListener {
    }
}
