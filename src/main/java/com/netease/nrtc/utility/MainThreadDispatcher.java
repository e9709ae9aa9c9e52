/*
 * Queues runnables posted from the main thread until drain runs them in posting order; runnables
 * posted from any other thread run at once on the caller. release stops new posts only, so already
 * queued work still runs on the next drain.
 */
package com.netease.nrtc.utility;

import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class MainThreadDispatcher {

    private Queue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private Queue<Runnable> pendingQueue = new LinkedBlockingQueue<>();

    private final Object lock = new Object();

    private boolean released;

    public MainThreadDispatcher() {
    }

    public void post(Runnable runnable) {
        if (released) {
            return;
        }
        if (runnable == null) {
            return;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            synchronized (lock) {
                // Removing first keeps a single entry per runnable and moves a re-posted one to
                // the tail.
                mainQueue.remove(runnable);
                mainQueue.offer(runnable);
            }
        } else {
            runnable.run();
        }
    }

    public void drain() {
        synchronized (lock) {
            pendingQueue.addAll(mainQueue);
            mainQueue.clear();
        }
        while (pendingQueue.size() > 0) {
            pendingQueue.poll().run();
        }
    }

    public void release() {
        released = true;
    }
}
