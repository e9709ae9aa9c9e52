/*
 * Tracks this process's memory footprint and the device's available memory in megabytes. sample()
 * posts two queries to a shared handler and returns at once. The getters and the log on every 30th
 * tick therefore show results from queries that have already completed, or 0 before the first. The
 * fields are volatile because the handler thread writes them while other threads read them.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Process;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.utility.SharedMiscThread;

import java.lang.ref.SoftReference;
import java.util.Locale;

public class MemoryMonitor {

    private volatile long appMemoryMb      = 0;
    private volatile long availableMemoryMb = 0;

    private SoftReference<ActivityManager> activityManagerRef;
    /**
     * A single MemoryInfo object is reused and filled in place on each query.
     */
    private ActivityManager.MemoryInfo memoryInfo;
    private int[]         pids;
    private int           pendingCount = 0;
    private final Handler handler;

    MemoryMonitor()
    {
        activityManagerRef = new SoftReference<>(null);
        memoryInfo = new ActivityManager.MemoryInfo();
        // Queries only this process's pid.
        pids = new int[] { Process.myPid() };
        handler = SharedMiscThread.getMisc().getHandler();
    }

    public void sample()
    {
        queryAppMemory(EngineGlobals.appContext);
        queryAvailableMemory(EngineGlobals.appContext);
        if (MonitorManager.tickCount % 30 == 0) {
            Trace.logInfo(
                    "MemoryMonitor",
                    String.format(Locale.US, "memory monitor stats [app memory use: %s mb,"
                            + " total memory available: %s mb]", appMemoryMb, availableMemoryMb));
        }
    }

    private void queryAppMemory(final Context context)
    {
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                Debug.MemoryInfo[] infos = getActivityManager(context).getProcessMemoryInfo(pids);
                if (infos != null && infos.length > 0) {
                    Debug.MemoryInfo info = infos[0];
                    // Total PSS is reported in kilobytes, so dividing by 1024 gives megabytes,
                    // e.g. 153600 becomes 150. An empty or null result gives 0.
                    int bytes = info.getTotalPss();
                    appMemoryMb = bytes / 1024;
                }
                else {
                    appMemoryMb = 0;
                }
            }
        });
    }

    private void queryAvailableMemory(final Context context)
    {
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                ActivityManager manager = getActivityManager(context);
                manager.getMemoryInfo(memoryInfo);
                long bytes = memoryInfo.availMem;
                // availMem is in bytes, so 2147483648 becomes 2048.
                availableMemoryMb = bytes / 1024 / 1024;
            }
        });
    }

    public long getAppMemoryMb()
    {
        return appMemoryMb;
    }

    public long getAvailableMemoryMb()
    {
        return availableMemoryMb;
    }

    /**
     * Caches the system service behind a soft reference and fetches it again from the context if
     * the reference was cleared.
     */
    private ActivityManager getActivityManager(Context context)
    {
        ActivityManager manager = activityManagerRef.get();
        if (manager == null) {
            manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManagerRef = new SoftReference<>(manager);
        }
        return manager;
    }

}
