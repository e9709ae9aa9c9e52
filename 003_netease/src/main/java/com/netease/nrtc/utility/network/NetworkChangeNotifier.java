package com.netease.nrtc.utility.network;

/**
 * Another name of NetworkChangeMonitor's listener.
 */
public class NetworkChangeNotifier {

    public interface Observer extends NetworkChangeMonitor.NetworkChangeListener {
    }
}
