package com.netease.nrtc.utility.network;

/**
 * Another name of NetworkChangeMonitor's listener.
 */
public class NetworkMonitor {

    public interface Observer extends NetworkChangeMonitor.NetworkChangeListener {
    }
}
