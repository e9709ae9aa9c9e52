package com.netease.nrtc.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Posting to handlers, waiting on latches and threads, and thread checks. One shared background
 * thread serves the calls that name no handler. The nested classes are the other names that
 * callers use for the same helper.
 */
public class HandlerUtils {
    private static Handler background;

    /**
     * The shared background handler, started on first use.
     */
    public static synchronized Handler getHandler() {
        if (background == null) {
            HandlerThread thread = new HandlerThread("nrtc_background");
            thread.start();
            background = new Handler(thread.getLooper());
        }
        return background;
    }

    public static boolean post(Runnable r) {
        return getHandler().post(r);
    }

    public static boolean postDelayed(Runnable r, long delayMs) {
        return getHandler().postDelayed(r, delayMs);
    }

    public static boolean execute(Runnable r) {
        return post(r);
    }

    public static boolean post(Handler handler, Runnable r) {
        return handler.post(r);
    }

    public static boolean postDelayed(Handler handler, Runnable r, long delayMs) {
        return handler.postDelayed(r, delayMs);
    }

    public static boolean execute(Handler handler, Runnable r) {
        return handler.post(r);
    }

    public static boolean executeDelayed(Handler handler, Runnable r, long delayMs) {
        return handler.postDelayed(r, delayMs);
    }

    public static boolean runOnThread(Handler handler, Runnable r) {
        return handler.post(r);
    }

    /**
     * A null handler (a worker already gone) drops the task.
     */
    public static boolean postSafely(Handler handler, Runnable r) {
        return handler != null && handler.post(r);
    }

    public static boolean runOnUiThread(Runnable r) {
        return new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Runs r on the handler's thread and returns when it has run: at once when called on that
     * thread.
     */
    public static void runSync(Handler handler, final Runnable r) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            r.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        awaitUninterruptibly(done);
    }

    public static void removeCallbacks(Handler handler, Runnable r) {
        handler.removeCallbacks(r);
    }

    public static void remove(Handler handler, Runnable r) {
        handler.removeCallbacks(r);
    }

    /**
     * Drops the callbacks and messages posted with this token.
     */
    public static void removeTasks(Handler handler, Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    /**
     * Waits for the latch, going on waiting through interrupts and restoring the interrupt flag
     * afterwards.
     */
    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns false if the latch did not reach zero within timeoutMs.
     */
    public static boolean awaitUninterruptibly(CountDownLatch latch, long timeoutMs) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        boolean interrupted = false;
        boolean result;
        while (true) {
            try {
                result = latch.await(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    public static void await(CountDownLatch latch) {
        awaitUninterruptibly(latch);
    }

    public static boolean await(CountDownLatch latch, long timeoutMs) {
        return awaitUninterruptibly(latch, timeoutMs);
    }

    public static boolean awaitTimeout(CountDownLatch latch, long timeoutMs) {
        return awaitUninterruptibly(latch, timeoutMs);
    }

    /**
     * Joins the thread for at most timeoutMs; returns whether it has ended.
     */
    public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        long left = timeoutMs;
        while (left > 0) {
            try {
                thread.join(left);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                left = deadline - System.currentTimeMillis();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    public static boolean join(Thread thread, long timeoutMs) {
        return joinUninterruptibly(thread, timeoutMs);
    }

    public static boolean joinThread(Thread thread, long timeoutMs) {
        return joinUninterruptibly(thread, timeoutMs);
    }

    public static boolean await(Thread thread, long timeoutMs) {
        return joinUninterruptibly(thread, timeoutMs);
    }

    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    public static void checkIsOnUiThread() {
        checkIsOnMainThread();
    }

    public static void checkIsOnValidThread() {
        checkIsOnMainThread();
    }

    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    public static String currentThreadName() {
        return getThreadInfo();
    }

    public static class BackgroundExecutor extends HandlerUtils {
    }

    public static class DelayedRunner extends HandlerUtils {
    }

    public static class HandlerScheduler extends HandlerUtils {
    }

    public static class HandlerPoster extends HandlerUtils {
    }

    public static class HandlerHelper extends HandlerUtils {
    }

    public static class ThreadUtils extends HandlerUtils {
    }

    /**
     * Posts to the engine's thread, the main looper that the engine's handler runs on.
     */
    public static class EngineThread {
        public static boolean post(Runnable r) {
            return new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * Remembers the first thread that calls a check and fails when another thread calls one,
     * until the checker is detached.
     */
    public static class ThreadChecker {
        public Thread owner = Thread.currentThread();

        public synchronized void checkIsOnValidThread() {
            if (owner == null) {
                owner = Thread.currentThread();
            }
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Wrong thread");
            }
        }

        public void check() {
            checkIsOnValidThread();
        }

        public void checkThread() {
            checkIsOnValidThread();
        }

        public synchronized void detachThread() {
            owner = null;
        }

        public void detach() {
            detachThread();
        }

        public void resetThread() {
            detachThread();
        }
    }

    public static class WorkerGuard extends ThreadChecker {
    }
}
