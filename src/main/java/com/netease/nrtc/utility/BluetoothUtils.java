package com.netease.nrtc.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class BluetoothUtils {
    /**
     * BLUETOOTH_CONNECT is a runtime permission from API 31 (S) on; before that the install-time
     * BLUETOOTH permission covers connecting, so the answer is true.
     */
    public static boolean hasConnectPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return context.checkPermission("android.permission.BLUETOOTH_CONNECT", Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
