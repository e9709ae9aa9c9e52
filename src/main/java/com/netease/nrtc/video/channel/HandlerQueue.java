/*
 * Runs tasks on one HandlerThread that start creates. post and runAndWait run a task inline when
 * the caller is already on that thread, and otherwise queue it on the thread's Handler; runAndWait
 * then blocks until a LatchedRunnable counts the latch down. Until start and after quit the
 * handler is null, so post returns false and runAndWait returns without running the task. The lock
 * only guards the handler and looper, never the wait itself.
 */
package com.netease.nrtc.video.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.LooperUtils;

import java.util.concurrent.CountDownLatch;

public class HandlerQueue {

    private final Object lock = new Object();
    private final int threadPriority;
    private final String threadName;

    private Looper looper;
    private Handler handler;

    public HandlerQueue(String name){
        this(name, Process.THREAD_PRIORITY_FOREGROUND);
    }

    public HandlerQueue(String name, int priority){
        this.threadName = name;
        this.threadPriority = priority;
    }

    /**
     * Waiting happens outside the lock, so other callers can post while this one is blocked; if
     * posting fails the latch is never awaited.
     */
    public void runAndWait(Runnable task) {
        boolean wait = false;
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (this.lock) {
            if (handler != null) {
                // Running inline on the queue's own thread avoids waiting on a latch only that
                // same thread could count down. Exceptions are rethrown wrapped in
                // RuntimeException.
                if (this.handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        task.run();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    wait = this.handler.post(new LatchedRunnable(task, latch));
                }
            }
        }
        if (wait) {
            HandlerUtils.BackgroundExecutor.awaitUninterruptibly(latch);
        }
    }

    public boolean post(Runnable runnable) {
        synchronized (this.lock) {
            if (this.handler != null) {
                if (this.handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return true;
                } else {
                    return this.handler.post(runnable);
                }

            } else {
                return false;
            }
        }
    }

    /**
     * Clearing the handler makes later post calls return false even before the looper has
     * finished.
     */
    public void quit() {
        synchronized (this.lock) {
            if (this.looper != null) {
                LooperUtils.quitLooper(this.looper);
            }
            this.handler = null;
        }
    }

    /**
     * Each call starts a new thread and replaces the stored looper and handler.
     */
    public void start() {
        synchronized (this.lock) {
            HandlerThread thread = new HandlerThread(this.threadName, this.threadPriority);
            thread.start();
            this.looper = thread.getLooper();
            this.handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Counts the latch down only after the task returns, which is what releases a caller waiting
     * in runAndWait.
     */
    static final void runThenCountDown(Runnable task, CountDownLatch latch) {
        task.run();
        latch.countDown();
    }
}
