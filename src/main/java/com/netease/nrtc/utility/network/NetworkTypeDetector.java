/*
 * Maps the active network that ConnectivityManager reports to the kit's connection codes and
 * names, and reads carrier details from TelephonyManager. getNetworkType checks connectivity first
 * and then the transport type. For mobile networks, mobileType maps the radio subtype to a
 * generation. getNetworkTypeName turns a code back into a short label for logs.
 */
package com.netease.nrtc.utility.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's connection type as the kit's ConnectionType codes (0 unknown, 10 ethernet,
 * 20 wifi, 30 4G, 40 3G, 50 2G, 60 bluetooth, 70 none, 80 other cellular, 90 vpn), and the
 * carrier. NetworkUtils is the other name callers use.
 */
public class NetworkTypeDetector {
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network, or a network not yet connected all
        // count as none (70).
        if (info == null || !info.isConnected()) {
            return 70;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return 10;
            case ConnectivityManager.TYPE_WIFI:
                return 20;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return 60;
            case ConnectivityManager.TYPE_VPN:
                return 90;
            // For mobile networks the subtype picks the generation; for example NETWORK_TYPE_HSPA
            // gives 40, 3G.
            case ConnectivityManager.TYPE_MOBILE:
                return mobileType(info.getSubtype());
            // A transport not listed here gives unknown (0), which is distinct from none (70).
            default:
                return 0;
        }
    }

    private static int mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 50;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 40;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            // NR (5G) is reported with the 4G code 30, since the list has no separate 5G code;
            // IWLAN also counts as 30.
            case TelephonyManager.NETWORK_TYPE_NR:
                return 30;
            // A subtype not listed, including NETWORK_TYPE_UNKNOWN, counts as other cellular (80).
            default:
                return 80;
        }
    }

    /**
     * A code outside the list, including 0, gets "unknown".
     */
    public static String getNetworkTypeName(int type) {
        switch (type) {
            case 10:
                return "ethernet";
            case 20:
                return "wifi";
            case 30:
                return "4g";
            case 40:
                return "3g";
            case 50:
                return "2g";
            case 60:
                return "bluetooth";
            case 70:
                return "none";
            case 80:
                return "cellular";
            case 90:
                return "vpn";
            default:
                return "unknown";
        }
    }

    /**
     * The carrier's name, empty when there is no telephony.
     */
    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    /**
     * The MCC and MNC of the network, as "46000", empty when there is no telephony.
     */
    public static String getMccMnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperator();
    }

    /**
     * Adds only the NetworkUtils name; calls through it reach the same static methods.
     */
    public static class NetworkUtils extends NetworkTypeDetector {
    }
}
