/*
 * Holds state shared by the memory tasks: volatile results in MB, a soft-cached ActivityManager, a
 * reused MemoryInfo and a pid array holding only this process.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.os.Handler;

import com.netease.nrtc.utility.HandlerHolder;

import java.lang.ref.SoftReference;

public final class MemoryMonitor {
    volatile long appPssMb = 0;
    volatile long availMemMb = 0;

    SoftReference<ActivityManager> activityManagerRef = new SoftReference<>(null);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    int[] pids = new int[]{android.os.Process.myPid()};
    private int spare = 0;

    final Handler handler = HandlerHolder.getInstance().handler;

    MemoryMonitor() {
    }
}
