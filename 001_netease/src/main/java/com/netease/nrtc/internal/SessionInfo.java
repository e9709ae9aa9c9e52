/*
 * Hands out small objects holding a turn IP and a proxy IP string through a shared pool. obtain()
 * reuses a pooled instance or creates one, then resets both strings to empty; recycle() offers the
 * instance back. The static pool is guarded by poolLock, holds at most two entries, and keeps them
 * only through SoftReference, so the collector may clear them.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public class SessionInfo {
    private static Queue<SoftReference<SessionInfo>> pool = new ArrayDeque<>(2);
    private static final Object poolLock = new Object();

    private String turnIp;
    private String proxyIp;

    @Keep
    @CalledByNative
    public static SessionInfo obtain() {
        synchronized (poolLock) {
            SessionInfo section = null;
            if (pool.size() > 0) {
                // A cleared soft reference yields null here, and the next check then replaces it
                // with a fresh instance.
                section = pool.poll().get();
            }
            if (section == null) {
                section = new SessionInfo();
            }
            // Resetting happens on obtain rather than on recycle, so a pooled instance keeps its
            // old strings until it is handed out again.
            section.reset();
            return section;
        }
    }

    private SessionInfo() {

    }

    private void reset() {
        this.turnIp = "";
        this.proxyIp = "";
    }

    @Keep
    @CalledByNative
    public void recycle() {
        // After recycle the caller must stop using the object, because a later obtain may return
        // this same instance and reset it.
        synchronized (poolLock) {
            // When two entries are already pooled, this instance is not added and is simply
            // dropped.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    public String getTurnIp() {
        return turnIp;
    }

    public String getProxyIp() {
        return proxyIp;
    }

    @Keep
    @CalledByNative
    public void setTurnIp(String turnIp) {
        this.turnIp = turnIp;
    }

    @Keep
    @CalledByNative
    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }
}
