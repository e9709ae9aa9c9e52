/*
 * Polls this process's importance and counts foreground (100) or visible (200) as being in the
 * foreground. It posts a notification only when that state changes, and then always schedules the
 * next check through scheduleCheck.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;

import com.netease.nrtc.base.HandlerUtils;

final class ForegroundCheckTask implements Runnable {
    private final ProcessForegroundMonitor owner;
    ForegroundCheckTask(ProcessForegroundMonitor owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        final ProcessForegroundMonitor foregroundMonitor = owner;
        ActivityManager.getMyMemoryState(foregroundMonitor.processInfo);
        boolean notifyStatus = foregroundMonitor.processInfo.importance == 100
            || foregroundMonitor.processInfo.importance == 200;
        if (notifyStatus != foregroundMonitor.foreground) {
            foregroundMonitor.foreground = notifyStatus;
            HandlerUtils.DelayedRunner.getHandler().post(new ForegroundNotifyTask(foregroundMonitor, notifyStatus));
        }
        foregroundMonitor.scheduleCheck();
    }
}
