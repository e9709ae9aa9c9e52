/*
 * Refreshes the shared MemoryMonitor's available-system-memory figure when run, turning the byte
 * count from ActivityManager into whole megabytes.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.content.Context;

import java.lang.ref.SoftReference;

final class AvailableMemoryTask implements Runnable {
    final Context context;
    final MemoryMonitor monitor;

    AvailableMemoryTask(MemoryMonitor monitor, Context context) {
        this.context = context;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        // The soft reference may have been cleared, so the service is looked up again and cached
        // in a fresh reference.
        ActivityManager activityManager = monitor.activityManagerRef.get();
        if (null == activityManager) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            monitor.activityManagerRef = new SoftReference<>(activityManager);
        }
        activityManager.getMemoryInfo(monitor.memoryInfo);
        long availableMem = monitor.memoryInfo.availMem;
        // Integer division truncates, so 3,221,225,472 bytes gives 3072 and anything under 1 MB
        // gives 0.
        monitor.availMemMb = availableMem / 1024 / 1024;
    }

}
