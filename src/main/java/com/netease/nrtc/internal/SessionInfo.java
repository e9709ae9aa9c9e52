/*
 * Pools up to two instances holding turn, proxy and session strings. obtain takes one from the
 * pool or builds one, then blanks its fields, and recycle hands it back. Both operations lock the
 * same object.
 */
package com.netease.nrtc.internal;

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
    private String sessionId;

    @Keep
    public static SessionInfo obtain() {
        synchronized (poolLock) {
            // If the collector has cleared a pooled soft reference, this yields null and a new
            // instance is built.
            SessionInfo info = pool.size() > 0 ? pool.poll().get() : null;
            if (info == null) {
                info = new SessionInfo();
            }
            // Blanking on every obtain keeps a previous user's values from reaching the next
            // caller.
            info.reset();
            return info;
        }
    }

    private SessionInfo() {
    }

    private void reset() {
        turnIp = "";
        proxyIp = "";
        sessionId = "";
    }

    @Keep
    public void recycle() {
        synchronized (poolLock) {
            // Once two are pooled, further recycled instances are simply not kept.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTurnIp() {
        return turnIp;
    }

    public String getProxyIp() {
        return proxyIp;
    }

    @Keep
    public void setTurnIp(String turnIp) {
        this.turnIp = turnIp;
    }

    @Keep
    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    @Keep
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
