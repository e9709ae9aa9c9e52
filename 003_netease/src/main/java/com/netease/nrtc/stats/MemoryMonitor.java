/*
 * Holds the state that two Runnables fill in on the handler thread: process PSS and available
 * system memory in MB, kept in volatile fields. It also holds a cached ActivityManager, a reused
 * MemoryInfo and this process's pid.
 */
package com.netease.nrtc.stats;

import android.app.ActivityManager;
import android.os.Handler;
import android.os.Process;

import com.netease.nrtc.utility.AppExecutors;

import java.lang.ref.SoftReference;

/**
 * 监控操作系统的内存信息
 */
public final class MemoryMonitor {
    final Handler handler = AppExecutors.getInstance().handler;
    volatile long pssMb = 0;
    volatile long availMemMb = 0;

    /**
     * Starts empty, so the first task run looks up the service.
     */
    SoftReference<ActivityManager> activityManagerRef = new SoftReference<>(null);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    int[] pids = new int[] {Process.myPid()};

    private int sampleIndex = 0;

    MemoryMonitor() {}
}
