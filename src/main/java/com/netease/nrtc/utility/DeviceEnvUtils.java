package com.netease.nrtc.utility;

import android.content.Context;

import com.netease.nrtc.engine.impl.EngineGlobals;

/**
 * AppUtils under the names the engine uses.
 */
public class DeviceEnvUtils extends AppUtils {
    /**
     * The same build flag that AppUtils.isReleaseBuild reads.
     */
    public static boolean isDevBuild() {
        return isReleaseBuild();
    }

    public static boolean isSdkPackage(Context context) {
        return isInternalApp(context);
    }

    public static void logBatteryOptimization(Context context) {
        logPowerWhitelist(context);
    }

    /**
     * A debuggable app of the kit's own packages, as for the trace filter.
     */
    public static boolean isDebugEnvironment() {
        Context context = EngineGlobals.appContext;
        return context != null && isDebuggable(context) && isSdkPackage(context);
    }

    public static boolean isDevEnv(Context context) {
        return isSdkPackage(context);
    }

    public static class EnvUtils extends DeviceEnvUtils {
    }
}
