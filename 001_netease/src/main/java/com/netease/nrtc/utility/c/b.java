package com.netease.nrtc.utility.c;

import com.netease.nrtc.utility.network.NetworkTypeDetector;

/**
 * The name RtcConnectionType gives NetworkTypeDetector.getNetworkTypeName: b.a.a(type).
 */
public class b {
    public static class a {
        public static String a(int type) {
            return NetworkTypeDetector.getNetworkTypeName(type);
        }
    }
}
