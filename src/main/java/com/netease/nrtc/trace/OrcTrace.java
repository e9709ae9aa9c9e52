/*
 * Sends log messages either to a native tracer or to Android's Log, depending on whether the
 * tracer is alive. A static reference count, changed only under the lock, tracks users. acquire
 * creates the native tracer on the first reference, and release disposes it when the count returns
 * to zero. Before the first acquire and after the last release, traceDebug, traceInfo and
 * traceError fall back to Log.d, Log.i and Log.e and ignore displayId.
 */
package com.netease.nrtc.trace;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class OrcTrace {
    private static ReentrantLock lock;
    private static volatile int refCount;
    
    static {
        OrcTrace.refCount = 0;
        OrcTrace.lock = new ReentrantLock();
    }

    public static void acquire() {
        try {
            OrcTrace.lock.lock();
            // Only the step from 0 to 1 calls create, so nested users share one native tracer; a
            // second acquire just raises the count to 2.
            if (++OrcTrace.refCount == 1) {
                create();
            }
        }
        finally {
            OrcTrace.lock.unlock();
        }
    }

    static native void create();

    static native void debug(final String tag, final long displayId, final String msg);

    static native void dispose();

    static native void error(final String tag, final long displayId, final String msg);

    static native void info(final String tag, final long displayId, final String msg);

    public static void logDebug(final String tag, final String msg) {
        traceDebug(tag, -1L, msg);
    }

    public static void logError(final String tag, final String msg) {
        traceError(tag, -1L, msg);
    }

    public static void logInfo(final String tag, final String msg) {
        traceInfo(tag, -1L, msg);
    }

    public static void release() {
        try {
            OrcTrace.lock.lock();
            // Calls must balance acquire. After two acquires, the first release leaves 1 and the
            // tracer alive, and the second reaches 0 and disposes it.
            if (--OrcTrace.refCount == 0) {
                dispose();
            }
            else if (OrcTrace.refCount < 0) {
                OrcTrace.refCount = 0;
            }
        }
        finally {
            OrcTrace.lock.unlock();
        }
    }

    /**
     * Other names used by callers: info/error log without a number.
     */
    public static void info(final String tag, final String msg) {
        logInfo(tag, msg);
    }

    public static void error(final String tag, final String msg) {
        logError(tag, msg);
    }

    public static native void setTraceFile(final String p0, final boolean p1);

    public static native void setTraceFilter(final int p0);

    /**
     * Unlocked check that relies on refCount being volatile. The logX helpers pass -1 as the
     * displayId.
     */
    public static void traceDebug(final String tag, final long displayId, final String msg) {
        if (OrcTrace.refCount > 0) {
            debug(tag, displayId, msg);
        }
        else {
            Log.d(tag, msg);
        }
    }

    public static void traceError(final String tag, final long displayId, final String msg) {
        if (OrcTrace.refCount > 0) {
            error(tag, displayId, msg);
        }
        else {
            Log.e(tag, msg);
        }
    }

    public static void traceInfo(final String tag, final long displayId, final String msg) {
        if (OrcTrace.refCount > 0) {
            info(tag, displayId, msg);
        }
        else {
            Log.i(tag, msg);
        }
    }

    /**
     * Severity levels from kTraceNone at 0 to kTraceFatal at 6, with the number exposed through
     * level.
     */
    public enum TraceLevel
    {
        kTraceNone(0),
        kTraceVerbose(1),
        kTraceDebug(2),
        kTraceInfo(3),
        kTraceWarn(4),
        kTraceError(5),
        kTraceFatal(6);

        public final int level;
        private TraceLevel(final int level) {
            this.level = level;
        }
    }
}
