/*
 * Collects report items from any thread into one shared pending list and, while started, hands the
 * whole batch to a BatchReporter every 60 seconds; it also assigns ids and names to the audio
 * actions it aggregates. The single instance comes from getInstance: start begins the periodic
 * flush, addItem queues an item, and stop cancels the timer and flushes whatever is still pending.
 */
package com.netease.nrtc.reporter.batch;

import android.os.CountDownTimer;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * 定时聚合并批量上报事件
 */
public class ReportScheduler {

    public static final int CUSTOM_AUDIO;

    public static final int SELF_MUTE;

    public static final int SELF_MIC_MUTE;

    public static final int SET_SPEAKER;

    public static final int START_EAR_BACK;

    public static final int SET_ALL_USER_AUDIO_MUTE;

    /**
     * Static initializers run in textual order, so counter is 0 before the block below hands out
     * ids 1 to 6 in declaration order; inserting an action in the middle renumbers every later
     * one.
     */
    private static int counter = 0;
    static {
        CUSTOM_AUDIO = ++counter;
        SELF_MUTE = ++counter;
        SELF_MIC_MUTE = ++counter;
        SET_SPEAKER = ++counter;
        START_EAR_BACK = ++counter;
        SET_ALL_USER_AUDIO_MUTE = ++counter;
    }

    private static final SparseArray<String> ACTION_NAMES = new SparseArray<>();
    static {
        ACTION_NAMES.put(CUSTOM_AUDIO, "custom_audio");
        ACTION_NAMES.put(SELF_MUTE, "self_mute");
        ACTION_NAMES.put(SELF_MIC_MUTE, "self_mic_mute");
        ACTION_NAMES.put(SET_SPEAKER, "set_speaker");
        ACTION_NAMES.put(START_EAR_BACK, "start_ear_back");
        ACTION_NAMES.put(SET_ALL_USER_AUDIO_MUTE, "set_all_user_audio_mute");
    }

    /**
     * Returns null for an id with no registered name, since SparseArray.get yields null for an
     * absent key.
     */
    public static String getActionName(int action) {
        return ACTION_NAMES.get(action);
    }

    private static class Holder {
        private static ReportScheduler INSTANCE = new ReportScheduler();
    }

    public static ReportScheduler getInstance() {
        return Holder.INSTANCE;
    }

    private final ArrayList<ReportItem> pendingItems = new ArrayList<>();

    private CountDownTimer timer = new CountDownTimer(Long.MAX_VALUE, 60000) {
        @Override
        public void onTick(long millisUntilFinished) {
            flush();
        }

        @Override
        public void onFinish() {
            // never ends
        }
    };

    private ReportScheduler() {
    }

    public void start() {
        timer.start();
    }

    public void addItem(ReportItem item) {
        synchronized (pendingItems) {
            pendingItems.add(item);
        }
    }

    public void stop() {
        timer.cancel();
        flush();
    }

    /**
     * Copies and clears the list under the lock, then reports outside it, so addItem is not
     * blocked while a batch is sent and each item goes out in one batch only.
     */
    private void flush() {
        ArrayList<ReportItem> items = null;
        synchronized (pendingItems) {
            if (!pendingItems.isEmpty()) {
                items = new ArrayList<>(pendingItems);
                pendingItems.clear();
            }
        }
        if (items != null) {
            new BatchReporter(items).report();
        }
    }
}
