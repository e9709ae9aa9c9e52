package com.netease.nrtc.utility;

/**
 * Another name of SharedMiscThread: ThreadManager.getInstance().getWorkHandler() is the shared
 * misc thread's handler.
 */
public final class ThreadManager extends SharedMiscThread {
    private ThreadManager() {
        super(null);
    }
}
