/*
 * Counter whose release runs onZero, on the releasing thread, each time a decrement lands exactly
 * on zero. A count below zero only logs an error and does not run the callback.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.Trace;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 引用计数，计数减到0时执行给定的回调。
 */
public class RefCountDelegate {
    private final AtomicInteger refCount;
    private final Runnable onZero;

    public RefCountDelegate(Runnable onZero, boolean init) {
        this.onZero = onZero;
        // With init true the creator holds the first reference: retain makes 2, and of the two
        // releases that follow, the second reaches 0 and runs onZero.
        this.refCount = new AtomicInteger(init ? 1 : 0);
    }

    public RefCountDelegate(Runnable onZero) {
        this(onZero, true);
    }

    public void retain() {
        this.refCount.incrementAndGet();
    }

    public void release() {
        int cnt = this.refCount.decrementAndGet();
        if (cnt == 0) {
            if (null != onZero) {
                onZero.run();
            }
        } else if (cnt < 0) {
            Trace.logError("RefCountDelegate", " refCount error: refCount == " + cnt + " this: " + this);
        }
    }
}
