/*
 * Answers whether the app holds the permissions and hardware features the engine uses, all through
 * a Context. Each permission check asks the system about this process's own pid and uid, and
 * getMissingPermissions runs the same check over the fixed REQUIRED_PERMISSIONS list.
 */
package com.netease.nrtc.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * getMissingPermissions reports in this order; INTERNET, ACCESS_WIFI_STATE and
     * MODIFY_AUDIO_SETTINGS are checked only through it, having no single method.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.WAKE_LOCK",
            "android.permission.BLUETOOTH",
            "android.permission.MODIFY_AUDIO_SETTINGS"
    };

    public static boolean hasAudioOutput(Context context) {
        // FEATURE_AUDIO_OUTPUT exists from API 21; older devices are assumed to have audio output.
        if (DeviceUtils2.isAtLeastLollipop()) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
        }
        return true;
    }

    public static boolean hasMicrophone(Context context) {
        // Checked on every API level, unlike hasAudioOutput.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean hasNetworkStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasWakeLockPermission(Context context) {
        return hasPermission(context, Manifest.permission.WAKE_LOCK);
    }

    public static boolean hasBluetoothPermission(Context context) {
        return hasPermission(context, Manifest.permission.BLUETOOTH);
    }

    private static boolean hasPermission(Context context, String permission) {
        // From API 23, dangerous permissions such as CAMERA and RECORD_AUDIO read as denied here
        // until the user grants them at runtime, even when declared in the manifest.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static List<String> getMissingPermissions(Context context) {
        // A new list each call; empty when everything is granted.
        List<String> result = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                result.add(permission);
            }
        }
        return result;
    }

    /**
     * The form IRtcEngine.checkPermission calls; the list is mutable, so the caller may add to it.
     */
    public static List<String> checkPermission(Context context) {
        return getMissingPermissions(context);
    }

    /**
     * Adds nothing; calls through it reach these static methods.
     */
    public static class SystemPermissionUtils extends PermissionUtils {
    }
}
