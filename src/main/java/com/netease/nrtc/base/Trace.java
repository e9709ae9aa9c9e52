/*
 * Routes tagged log messages to a native tracer or to android.util.Log, depending on a shared
 * reference count. acquire and release change that count under one static lock. The first acquire
 * creates the native tracer, and the release that returns the count to zero disposes it. Each
 * level method holds the same lock while it checks the count and makes its call, so no message
 * reaches the native side after a concurrent release has disposed the tracer. The many short-named
 * methods forward to the four level methods or to acquire and release.
 */
package com.netease.nrtc.base;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * While at least one acquire() is outstanding, messages go to the native tracer. Otherwise they go
 * to android.util.Log.
 */
public class Trace {
    /**
     * Counts acquire calls not yet matched by a release, and is read or written only while lock is
     * held.
     */
    private static int refCount = 0;
    /**
     * A single lock guards both the count and every routed log call, so native create, dispose and
     * logging never overlap.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Reference counted: only the first acquire creates the native tracer. Each call must be
     * matched by one release().
     */
    public static void acquire() {
        try {
            lock.lock();
            refCount++;
            // Only the step from 0 to 1 creates the tracer, so a second acquire just raises the
            // count to 2.
            if (refCount == 1) {
                nativeCreate();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The release that brings the count to zero disposes the native tracer. Extra releases clamp
     * the count at zero instead of letting it go negative.
     */
    public static void release() {
        try {
            lock.lock();
            refCount--;
            if (refCount == 0) {
                nativeDispose();
            } else if (refCount < 0) {
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called only from acquire and release, while the lock is held.
     */
    static native void nativeCreate();

    static native void nativeDispose();


    /**
     * displayId only reaches the native tracer; the Log fallback drops it.
     */
    public static void logInfo(String tag, long displayId, String msg) {
        try {
            lock.lock();
            // The count is read under the lock, so a release on another thread cannot dispose the
            // tracer between this check and the native call.
            if (refCount > 0) {
                nativeInfo(tag, displayId, msg);
            } else {
                // The fallback writes only the tag and message at info level.
                Log.i(tag, msg);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Uses the same routing as logInfo, at error level, and the Log fallback drops displayId here
     * too.
     */
    public static void logError(String tag, long displayId, String msg) {
        try {
            lock.lock();
            if (refCount > 0) {
                nativeError(tag, displayId, msg);
            } else {
                Log.e(tag, msg);
            }
        } finally {
            lock.unlock();
        }
    }

    public static void logDebug(String tag, long displayId, String msg) {
        try {
            lock.lock();
            if (refCount > 0) {
                nativeDebug(tag, displayId, msg);
            } else {
                Log.d(tag, msg);
            }
        } finally {
            lock.unlock();
        }
    }

    public static void logWarn(String tag, long displayId, String msg) {
        try {
            lock.lock();
            if (refCount > 0) {
                nativeWarn(tag, displayId, msg);
            } else {
                Log.w(tag, msg);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * These overloads pass -1 as the displayId.
     */
    public static void logInfo(String tag, String msg) {
        logInfo(tag, -1, msg);
    }

    public static void logError(String tag, String msg) {
        logError(tag, -1, msg);
    }

    public static void logDebug(String tag, String msg) {
        logDebug(tag, -1, msg);
    }

    public static void logWarn(String tag, String msg) {
        logWarn(tag, -1, msg);
    }

    /**
     * Callers name the same calls info, error, warn and debug.
     */
    public static void info(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void error(String tag, String msg) {
        logError(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logWarn(tag, msg);
    }

    public static void debug(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void info(String tag, long displayId, String msg) {
        logInfo(tag, displayId, msg);
    }

    public static void error(String tag, long displayId, String msg) {
        logError(tag, displayId, msg);
    }

    public static void warn(String tag, long displayId, String msg) {
        logWarn(tag, displayId, msg);
    }

    public static void debug(String tag, long displayId, String msg) {
        logDebug(tag, displayId, msg);
    }

    /**
     * Short names used elsewhere: i/e/w/d; log and notice
     * log at info level; the session and id forms pass the session id as the displayId.
     */
    public static void i(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void e(String tag, String msg) {
        logError(tag, msg);
    }

    public static void w(String tag, String msg) {
        logWarn(tag, msg);
    }

    public static void d(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void i(String tag, long displayId, String msg) {
        logInfo(tag, displayId, msg);
    }

    public static void e(String tag, long displayId, String msg) {
        logError(tag, displayId, msg);
    }

    public static void w(String tag, long displayId, String msg) {
        logWarn(tag, displayId, msg);
    }

    public static void d(String tag, long displayId, String msg) {
        logDebug(tag, displayId, msg);
    }

    public static void log(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void notice(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void sessionInfo(String tag, long sessionId, String msg) {
        logInfo(tag, sessionId, msg);
    }

    public static void sessionError(String tag, long sessionId, String msg) {
        logError(tag, sessionId, msg);
    }

    public static void sessionDebug(String tag, long sessionId, String msg) {
        logDebug(tag, sessionId, msg);
    }

    public static void logInfoWithId(String tag, long displayId, String msg) {
        logInfo(tag, displayId, msg);
    }

    public static void logInfoTagged(String tag, long displayId, String msg) {
        logInfo(tag, displayId, msg);
    }

    /**
     * Other names of acquire() and release().
     */
    public static void CreateTrace() {
        acquire();
    }

    public static void open() {
        acquire();
    }

    public static void initialize() {
        acquire();
    }

    public static void ReturnTrace() {
        release();
    }

    public static void close() {
        release();
    }

    /**
     * flush releases a reference like close. If it drops the last one, the native tracer is
     * disposed and later messages go to android.util.Log.
     */
    public static void flush() {
        release();
    }

    public static void setTraceFilter(int level) {
        nativeSetTraceFilter(level);
    }

    /**
     * The int result of nativeSetTraceFile is discarded, so callers cannot see whether the file
     * was set.
     */
    public static void setTraceFile(String path, boolean append) {
        nativeSetTraceFile(path, append);
    }

    /**
     * These are called only from the level methods, while the lock is held and the count is above
     * zero.
     */
    static native void nativeInfo(String tag, long displayId, String msg);

    static native void nativeError(String tag, long displayId, String msg);

    static native void nativeDebug(String tag, long displayId, String msg);

    static native void nativeWarn(String tag, long displayId, String msg);


    /**
     * These three are public and run without the lock or the count check, and nativeEnableProfile
     * has no Java wrapper here.
     */
    public native static void nativeSetTraceFilter(int level);

    public native static void nativeEnableProfile(boolean enable);

    public native static int nativeSetTraceFile(String path, boolean append);
}
