/*
 * Collects per-client encode delay samples and, on its own handler thread, refreshes the
 * statistics every 2000 ms and passes the set of client ids seen so far to the listener. start()
 * clears state and schedules the first update; the task then reschedules itself until stop()
 * removes it and quits the handler's looper. Ids are kept in a copy-on-write set so the listener
 * can iterate it while new ids are added.
 */
package com.netease.nrtc.video;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.base.LooperUtils;
import com.netease.nrtc.monitor.statistics.EncodeStatistics;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EncodeStatsUpdater {

    public interface EncodeInfoListener {
        void onUpdate(Set<Integer> userIds);
    }

    private EncodeInfoListener listener;
    private Handler handler;
    private EncodeStatistics stats;
    private Set<Integer> userIds = new CopyOnWriteArraySet<>();
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            stats.update();
            if (listener != null) {
                listener.onUpdate(userIds);
            }
            // Reposting itself keeps the 2000 ms cycle running until clearState removes it.
            handler.postDelayed(this, 2000);
        }
    };

    public EncodeStatsUpdater(EncodeInfoListener listener) {
        this.listener = listener;
        HandlerThread handlerThread = new HandlerThread("encode_info_update");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        stats = new EncodeStatistics();
    }

    public void start() {
        clearState();
        handler.postDelayed(updateTask, 2000);
    }

    public void stop() {
        clearState();
        LooperUtils.quitLooper(handler);
    }

    public void addEncodeStat(int clientId, int delay) {
        trackUser(clientId);
        stats.add(clientId, delay);
    }

    public int getEncodeStat(int clientId) {
        return stats.get(clientId);
    }

    private void trackUser(int clientId) {
        if (!userIds.contains(clientId)) {
            userIds.add(clientId);
        }
    }

    private void clearState() {
        stats.reset();
        userIds.clear();
        handler.removeCallbacks(updateTask);
    }
}
