/*
 * Refreshes this process's total PSS in the shared MemoryMonitor, reusing the cached
 * ActivityManager or looking it up again just as AvailableMemoryTask does.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.lang.ref.SoftReference;

final class ProcessMemoryTask implements Runnable {
    final MemoryMonitor monitor;
    final Context context;

    ProcessMemoryTask(MemoryMonitor monitor, Context context) {
        this.monitor = monitor;
        this.context = context;
    }

    @Override
    public void run() {
        ActivityManager activityManager = monitor.activityManagerRef.get();
        if (null == activityManager) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            monitor.activityManagerRef = new SoftReference<>(activityManager);
        }
        Debug.MemoryInfo[] processMemoryInfo = activityManager.getProcessMemoryInfo(monitor.pids);
        if (null != processMemoryInfo && processMemoryInfo.length > 0) {
            // Total PSS is in kB, and integer division gives MB, so 153,600 kB becomes 150; a null
            // or empty result reports 0.
            int totalPss = processMemoryInfo[0].getTotalPss();
            monitor.appPssMb = totalPss / 1024;
        } else {
            monitor.appPssMb = 0;
        }
    }
}
