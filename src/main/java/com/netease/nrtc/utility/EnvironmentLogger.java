/*
 * Writes a startup snapshot to the trace log: SDK build details, fixed submodule revision tags,
 * then the host app's package info and the device's hardware and OS fields. logEnvironment runs
 * the three private steps in that order. The app step reads EngineGlobals.appContext, so that
 * context must be set before logEnvironment is called.
 */
package com.netease.nrtc.utility;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.netease.nrtc.base.DeviceUtils2.SdkVersion;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.util.Arrays;

public class EnvironmentLogger {
    /**
     * Returns false for null or empty input, otherwise true when the text starts with "http".
     */
    public static boolean isHttpUrl(String string) {
        if (TextUtils.isEmpty(string)) {
            return false;
        }
        return string.startsWith("http") || string.startsWith("https");
    }

    public static void logEnvironment() {
        logSdkInfo();
        logSubmodules();
        logAppAndDevice();
    }

    private static void logSdkInfo() {
        Trace.info("NRTC", "SDK: "
                + "{ver:" + IRtcEngine.versionName() + "." + IRtcEngine.versionCode() + ", "
                + "rev:" + IRtcEngine.buildRevision() + ", "
                + "branch:" + IRtcEngine.buildBranch() + ", "
                + "date:" + IRtcEngine.buildDate() + ", "
                + "server:" + IRtcEngine.serverEnv() + ", "
                + "host:" + IRtcEngine.buildHost() + ", "
                + "type:" + IRtcEngine.buildType() + "}");
    }

    private static void logSubmodules() {
        Trace.info("NRTC", "Submodules: "
                + "{network:" + "96c1a4efb" + ", "
                + "nmc-research:" + "5b7a4c405" + ", "
                + "third_party:" + "a6a8b9f06" + "}");
    }

    /**
     * Any exception thrown in the block is caught and reported as a single "Host: {Unknown}" error
     * line in place of the app and device details.
     */
    @SuppressLint("NewApi")
    private static void logAppAndDevice() {
        try {
            PackageInfo pi = EngineGlobals.appContext.getPackageManager().getPackageInfo(EngineGlobals.appContext.getPackageName(), 0);
            String packageName = pi.packageName;
            String ver = pi.versionName;
            int code = pi.versionCode;
            int sdkVer = pi.applicationInfo.targetSdkVersion;
            String[] abis;
            // Build.SUPPORTED_ABIS needs API 21, which is why NewApi lint is suppressed; older
            // devices report only the primary CPU_ABI as a one-element array.
            if (SdkVersion.hasLollipop()) {
                abis = Build.SUPPORTED_ABIS;
            } else {
                abis = new String[]{Build.CPU_ABI};
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SUPPORTED_ABIS").append(":");
            // Produces text such as SUPPORTED_ABIS:[arm64-v8a, armeabi-v7a]; a null array leaves
            // just the label.
            if (abis != null) {
                stringBuilder.append(Arrays.toString(abis));
            }
            Trace.info("NRTC", "App: "
                    + "{packageName:[" + packageName + "], "
                    + "version:" + ver + ", "
                    + "build:" + code + ", "
                    + "targetSdkVer:" + sdkVer + ", "
                    + "debuggable:" + AppUtils.isDebuggable(EngineGlobals.appContext) + ", "
                    + "largeheap:" + AppUtils.isLargeHeap(EngineGlobals.appContext) + "}");

            Trace.info("NRTC", "Device: "
                    + "{MANUFACTURER:" + Build.MANUFACTURER + ", "
                    + "MODEL:" + Build.MODEL + ", "
                    + "BOARD:" + Build.BOARD + ", "
                    + "VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ", "
                    + stringBuilder.toString() + ", "
                    + "DISPLAY:" + Build.DISPLAY + "}");
        } catch (Exception e) {
            Trace.error("NRTC", "Host: "
                    + "{Unknown}");
        }

    }
}
