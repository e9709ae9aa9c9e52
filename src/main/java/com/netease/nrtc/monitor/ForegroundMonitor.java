/*
 * Polls this process's importance once a second on a shared handler and tells registered listeners
 * when it moves between foreground and background. start() resets the state to background and
 * schedules pollForeground, which checks importance and reschedules itself. This continues until
 * stop() cancels the task and drops all listeners. A change is delivered on the background
 * executor's handler rather than the polling handler.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.os.Handler;

import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.utility.SharedMiscThread;

import java.util.LinkedList;
import java.util.List;

public class ForegroundMonitor {

    public interface ForegroundListener {

        void onForegroundChanged(boolean forground);
    }

    private static ForegroundMonitor instance;

    private Runnable pollTask = (new Runnable() {
        public void run()
        {
            pollForeground();
        }
    });

    private List<ForegroundListener> listeners;
    private List<ForegroundListener> pendingListeners;

    private ActivityManager.RunningAppProcessInfo processInfo;

    private boolean inForeground;

    public static ForegroundMonitor getInstance()
    {
        if (instance == null) {
            instance = new ForegroundMonitor();
        }
        return instance;
    }

    private ForegroundMonitor()
    {
        listeners = new LinkedList<>();
        pendingListeners = new LinkedList<>();
        processInfo = new ActivityManager.RunningAppProcessInfo();
    }

    public void start()
    {
        // Resetting to false means the first poll after start() reports true if the app is already
        // visible.
        inForeground = false;
        schedulePoll(1000);
    }

    public void stop()
    {
        cancelPoll();
        synchronized (this) {
            listeners.clear();
        }
    }

    private void schedulePoll(long delayInMilis)
    {
        Handler handler = SharedMiscThread.getMisc().getHandler();
        if (handler == null) return;
        // Removing first keeps at most one poll pending, even if start() is called repeatedly.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, delayInMilis);
    }

    private void cancelPoll()
    {
        Handler handler = SharedMiscThread.getMisc().getHandler();
        if (handler == null) return;
        handler.removeCallbacks(pollTask);
    }

    private void refreshImportance()
    {
        ActivityManager.getMyMemoryState(processInfo);
        // Both foreground and visible importance count as foreground.
        final boolean isForeground = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        // Listeners hear only transitions, not every poll.
        if (isForeground == inForeground) return;
        inForeground = isForeground;
        HandlerUtils.BackgroundExecutor.getHandler().post(new Runnable() {
            @Override
            public void run()
            {
                notifyListeners(isForeground);
            }
        });
    }

    public void addListener(ForegroundListener listener)
    {
        if (listener == null) return;
        synchronized (this) {
            // Removing and then adding prevents duplicates and moves a re-added listener to the
            // end.
            listeners.remove(listener);
            listeners.add(listener);
        }
    }

    public void removeListener(ForegroundListener listener)
    {
        if (listener == null) return;
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    final void notifyListeners(boolean isForeground)
    {
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so a callback can add or
            // remove listeners without affecting this iteration.
            pendingListeners.addAll(listeners);
        }
        for (ForegroundListener listener : pendingListeners) {
            listener.onForegroundChanged(isForeground);
        }
        pendingListeners.clear();
    }

    final void pollForeground()
    {
        refreshImportance();
        schedulePoll(1000);
    }
}
