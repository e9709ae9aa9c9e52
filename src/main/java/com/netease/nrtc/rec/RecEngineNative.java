/*
 * Reference-counts a single native recording engine behind a lock. The first acquireEngine
 * acquires the shared OrcTrace reference and then creates the engine from the given string. Later
 * calls only raise the count and return true, so they share the same handle.
 */
package com.netease.nrtc.rec;

import com.netease.nrtc.annotation.AccessedByNative;
import com.netease.nrtc.trace.OrcTrace;

import java.util.concurrent.locks.ReentrantLock;

class RecEngineNative {

    @AccessedByNative
    long nativeRecEngine;

    int refCount;

    ReentrantLock lock;

    RecEngineNative() {
        this.refCount = 0;
        this.lock = new ReentrantLock();
    }

    public final boolean acquireEngine(final String s) {
        try {
            this.lock.lock();
            if (++this.refCount == 1) {
                OrcTrace.logInfo("RecEngineNative_J", "create rec engine...");
                OrcTrace.acquire();
                this.nativeRecEngine = this.create(s);
                OrcTrace.logInfo("RecEngineNative_J", "create rec engine ->" + this.nativeRecEngine);
                // A zero handle means creation failed, so the count is rolled back and false is
                // returned; the next call counts from 1 again and retries creation.
                if (this.nativeRecEngine == 0L) {
                    --this.refCount;
                    return false;
                }
                return true;
            }
            else if (this.refCount <= 1) {
                return false;
            }
        }
        finally {
            this.lock.unlock();
        }
        return true;
    }

    native long create(final String p0);

    native void dispose();
}
