package com.netease.nrtc.utility.transport;

/**
 * Transport through the network proxy. The engine is its sender (ProxySender); the packets
 * themselves go through the media engine.
 */
public class ProxyTransport {

    public interface ProxySender {
    }
}
