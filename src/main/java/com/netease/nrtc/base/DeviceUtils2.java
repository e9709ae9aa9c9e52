/*
 * Static checks of the running Android platform: API-level thresholds, an emulator guess from
 * build strings, and network state through NetworkTypeDetector. Every version check reduces to one
 * comparison of Build.VERSION.SDK_INT with a threshold, and each alias returns exactly what the
 * check it calls returns. The nested empty subclasses add no members; calls made through them
 * resolve to these static methods.
 */
package com.netease.nrtc.base;

import android.content.Context;
import android.os.Build;

import com.netease.nrtc.utility.network.NetworkTypeDetector;

public class DeviceUtils2 {

    /**
     * Inclusive: on API 21, a check against 21 is true.
     */
    private static boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    public static boolean isEmulator() {
        // The three tests are alternatives and any one match marks an emulator; each field goes
        // through StringUtils.isNotEmpty before being lowercased, so a MODEL containing "SDK" in
        // capitals still matches.
        if (StringUtils.isNotEmpty(Build.MODEL) && Build.MODEL.toLowerCase().contains("sdk")) {
            return true;
        } else if (StringUtils.isNotEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.toLowerCase().contains("unknown")) {
            return true;
        } else if (StringUtils.isNotEmpty(Build.DEVICE) && Build.DEVICE.toLowerCase().contains("generic")) {
            return true;
        }
        return false;
    }

    public static boolean isAtLeastGingerbread() {
        return isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD);
    }

    public static boolean isAtLeastJellyBean() {
        return isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isAtLeastJellyBeanMr1() {
        return isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean isAtLeastJellyBeanMr2() {
        return isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    public static boolean isAtLeastKitKat() {
        return isSdkAtLeast(Build.VERSION_CODES.KITKAT);
    }

    public static boolean isAtLeastLollipop() {
        return isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isAtLeastMarshmallow() {
        return isSdkAtLeast(Build.VERSION_CODES.M);
    }

    public static boolean isAtLeastNougat() {
        return isSdkAtLeast(Build.VERSION_CODES.N);
    }

    public static boolean isAtLeastOreo() {
        return isSdkAtLeast(Build.VERSION_CODES.O);
    }

    public static boolean isAtLeastPie() {
        return isSdkAtLeast(Build.VERSION_CODES.P);
    }

    /**
     * isAtLeast and atLeast take any API level, for thresholds without a named method.
     */
    public static boolean isAtLeast(int sdkVersion) {
        return isSdkAtLeast(sdkVersion);
    }

    public static boolean atLeast(int sdkVersion) {
        return isSdkAtLeast(sdkVersion);
    }

    /**
     * The other names callers give these checks. isVerboseLogging: from API 18 on, where
     * MediaCodec.getName exists for the log line.
     */
    public static boolean isLollipopOrHigher() {
        return isAtLeastLollipop();
    }

    public static boolean hasLollipop() {
        return isAtLeastLollipop();
    }

    public static boolean hasMarshmallow() {
        return isAtLeastMarshmallow();
    }

    public static boolean hasJellyBeanMr2() {
        return isAtLeastJellyBeanMr2();
    }

    /**
     * Uses the same API 18 threshold as hasJellyBeanMr2, so the two always agree.
     */
    public static boolean isVerboseLogging() {
        return isAtLeastJellyBeanMr2();
    }

    public static boolean runningOnLollipopOrHigher() {
        return isAtLeastLollipop();
    }

    /**
     * Whether the device has a connected network, of any type, now.
     */
    public static boolean isNetworkAvailable(Context context) {
        // The answer rests only on comparing NetworkTypeDetector's result code with 70; any other
        // code returns true.
        return NetworkTypeDetector.getNetworkType(context) != 70;
    }

    public static boolean isWifiConnected(Context context) {
        // True only when NetworkTypeDetector returns exactly 20.
        return NetworkTypeDetector.getNetworkType(context) == 20;
    }

    public static class SdkVersion extends DeviceUtils2 {
    }

    public static class BuildVersion extends DeviceUtils2 {
    }

    public static class ApiLevel extends DeviceUtils2 {
    }

    public static class Compatibility extends DeviceUtils2 {
    }
}
