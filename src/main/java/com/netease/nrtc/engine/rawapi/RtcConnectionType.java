package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.utility.network.NetworkTypeDetector;

/**
 * 网络连接类型
 */
public interface RtcConnectionType {

    /**
     * 未知网络状态
     */
    int CONNECTION_UNKNOWN = 0;
    /**
     * 以太网
     */
    int CONNECTION_ETHERNET = 10;
    /**
     * WIFI
     */
    int CONNECTION_WIFI = 20;
    /**
     * 4G网络
     */
    int CONNECTION_4G = 30;
    /**
     * 3G网络
     */
    int CONNECTION_3G = 40;
    /**
     * 2G网络
     */
    int CONNECTION_2G = 50;
    /**
     * 蓝牙
     */
    int CONNECTION_BLUETOOTH = 60;
    /**
     * 无网络
     */
    int CONNECTION_NONE = 70;
    /**
     * 未知蜂窝网络
     */
    int CONNECTION_UNKNOWN_CELLULAR = 80;
    /**
     * VPN
     */
    int CONNECTION_VPN = 90;

    /**
     * Naming is delegated to NetworkTypeDetector. Values are spaced by ten, so a number such as 25
     * matches no constant here.
     */
    static String toString(int type) {
        return NetworkTypeDetector.getNetworkTypeName(type);
    }
}
