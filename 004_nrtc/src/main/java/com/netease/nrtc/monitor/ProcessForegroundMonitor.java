/*
 * Lazily created singleton that holds the foreground flag, the listener list and the reused
 * process-info object that ForegroundCheckTask fills. It drives the polling loop through
 * scheduleCheck.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.os.Handler;

import com.netease.nrtc.utility.HandlerHolder;

import java.util.LinkedList;
import java.util.List;

public final class ProcessForegroundMonitor {
    private static ProcessForegroundMonitor instance;

    public boolean foreground;
    public List<ForegroundListener> listeners;
    List<ForegroundListener> pendingListeners;

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    public static ProcessForegroundMonitor getInstance() {
        if (instance == null) {
            instance = new ProcessForegroundMonitor();
        }
        return instance;
    }

    private ProcessForegroundMonitor() {
        listeners = new LinkedList<ForegroundListener>();
        pendingListeners = new LinkedList<ForegroundListener>();
    }

    ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
    public Runnable checkTask = new ForegroundCheckTask(this);

    public final void scheduleCheck() {
        final Handler handler = HandlerHolder.getInstance().handler;
        // Without a handler nothing is scheduled, so polling stops.
        if (null == handler) {
            return;
        }
        // Removing first keeps at most one check pending, so repeated calls never start parallel
        // loops; the next check follows 1000 ms later.
        handler.removeCallbacks(checkTask);
        handler.postDelayed(checkTask, 1000);
    }
}
