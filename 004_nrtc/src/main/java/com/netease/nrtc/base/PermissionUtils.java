/*
 * Asks the Android package manager and the runtime permission check about the current process, to
 * tell whether audio, camera, storage, wake lock and Bluetooth access are available. Each has*
 * method delegates to one private check. getMissingPermissions runs that same check over the fixed
 * REQUIRED_PERMISSIONS list and reports the ones not granted.
 */
package com.netease.nrtc.base;

import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {


    public static boolean isAudioOutputSupported(Context context) {
        boolean supported = true;
        // When ApiLevel.isAtLeast(21) is false, the feature is not queried and audio output is
        // assumed present.
        if (ApiLevel.isAtLeast(21)) {
            supported = context.getPackageManager().hasSystemFeature("android.hardware.audio.output");
        }
        return supported;
    }

    public static boolean hasMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.microphone");
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return hasPermission(context, "android.permission.RECORD_AUDIO");
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, "android.permission.CAMERA");
    }

    public static boolean hasStorageWritePermission(Context context) {
        return hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public static boolean hasWakeLockPermission(Context context) {
        return hasPermission(context, "android.permission.WAKE_LOCK");
    }

    public static boolean hasBluetoothPermission(Context context) {
        return hasPermission(context, "android.permission.BLUETOOTH");
    }

    private static boolean hasPermission(Context context, String permission) {
        boolean has = true;
        // checkPermission returns PackageManager.PERMISSION_GRANTED, which is 0, when the
        // permission is granted. Any other result, such as PERMISSION_DENIED (-1), counts as
        // missing. Passing this process's pid and uid makes the answer reflect the app itself.
        if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != 0) {
            has = false;
        }
        return has;
    }

    public static List<String> getMissingPermissions(Context context) {

        // A new list is built on every call, in REQUIRED_PERMISSIONS order, and it is empty when
        // every permission is granted.
        final List<String> missingPermissions = new ArrayList<String>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                missingPermissions.add(permission);
            }
        }

        return missingPermissions;
    }

    /**
     * Some entries, such as INTERNET and ACCESS_WIFI_STATE, have no has* method of their own and
     * are checked only through getMissingPermissions.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.WAKE_LOCK",
            "android.permission.BLUETOOTH",
            "android.permission.MODIFY_AUDIO_SETTINGS"};
}
