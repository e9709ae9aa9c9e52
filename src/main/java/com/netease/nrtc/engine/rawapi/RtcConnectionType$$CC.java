/*
 * Turns a connection type code into a label.
 */
package com.netease.nrtc.engine.rawapi;

public abstract class RtcConnectionType$$CC {

    public static String toString$$STATIC$$(int type) {
        // Codes go in steps of ten from 10 (ETHERNET) to 70 (NONE). Any other value, e.g. 25,
        // yields "Unknown:25".
        switch (type) {
            case 50:
                return "2G";
            case 40:
                return "3G";
            case 30:
                return "4G";
            case 20:
                return "WIFI";
            case 10:
                return "ETHERNET";
            case 70:
                return "NONE";
            case 60:
                return "BLUETOOTH";
            default:
                return "Unknown:" + type;
        }
    }
}
