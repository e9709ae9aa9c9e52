/*
 * Reads the host app's manifest flags, package-name prefix and permissions through the given
 * Context, picks a log directory, and writes power-whitelist and permission status to the trace
 * log. Every method is static and keeps no state, so calls need no particular order.
 */
package com.netease.nrtc.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.DeviceUtils2.SdkVersion;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;

import java.io.File;
import java.util.List;

public class AppUtils {
    public static boolean isDebuggable(Context context) {
        Preconditions.checkNotNull(context);
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Package-private; EnvironmentLogger reports this flag in its App line next to the debuggable
     * flag.
     */
    static boolean isLargeHeap(Context context) {
        Preconditions.checkNotNull(context);
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    public static boolean isReleaseBuild() {
        return "rel".equals("dev");
    }

    private static boolean isNimApp(Context context) {
        final String NIM_PACKAGE_NAME_PREFIX = "com.netease.nim";
        return context.getPackageName().startsWith(NIM_PACKAGE_NAME_PREFIX);
    }

    private static boolean isNrtcApp(Context context) {
        final String NRTC_PACKAGE_NAME_PREFIX = "com.netease.nrtc";
        return context.getPackageName().startsWith(NRTC_PACKAGE_NAME_PREFIX);
    }

    /**
     * Matches on package-name prefix, so any package whose name starts with either prefix string
     * counts.
     */
    public static boolean isInternalApp(Context context) {
        return isNimApp(context) || isNrtcApp(context);
    }

    /**
     * Prefers the app-specific external "log" directory, but falls back to the private internal
     * directory from getDir when external storage is unavailable (getExternalFilesDir returns
     * null) or WRITE_EXTERNAL_STORAGE is denied, so a path is returned in both cases.
     */
    public static String getLogDir(Context context) {
        File logDir = context.getExternalFilesDir("log");

        if (logDir == null || PackageManager.PERMISSION_DENIED ==
                context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName())) {
            logDir = context.getDir("log", Context.MODE_PRIVATE);
        }

        return logDir.getAbsolutePath();
    }


    /**
     * Logs only on API 23 and later, where isIgnoringBatteryOptimizations exists; on older
     * versions, or without a PowerManager, nothing is written.
     */
    public static void logPowerWhitelist(Context context) {
        Preconditions.checkNotNull(context);
        final PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (SdkVersion.hasMarshmallow() && manager != null) {
            // check power whitelist
            if (!manager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                Trace.warn("NRTC", "app is not on the device's power whitelist, please refer to https://goo.gl/FE5SeB");
            } else {
                Trace.info("NRTC", "app is on the device's power whitelist");
            }
        }
    }

    /**
     * Writes one info line when nothing is missing, otherwise one error line per missing
     * permission, skipping null or empty names.
     */
    public static void checkPermissions(Context context) {
        List<String> missedPermissions = PermissionUtils.getMissingPermissions(context);
        if (missedPermissions.isEmpty()) {
            Trace.info("NRTC", "Permission is OK");
        } else {
            for (String permission : missedPermissions) {
                if (!StringUtils.isEmpty(permission)) {
                    Trace.error("NRTC", "Permission miss : " + permission);
                }
            }
        }
    }
}
