package com.netease.nrtc.engine.impl;

import com.netease.yunxin.base.annotation.Nullable;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reference counter. When the counter hits zero, we run a callback. Makes it easy to implement
 * reference counted classes (warning: DON'T refcount circularly or memory leaks will happen).
 */
public class RefCountDelegate {
    /**
     * The one-argument constructor starts this at 1, so the creator already holds a reference and
     * must release it once.
     */
    private final AtomicInteger refCount = new AtomicInteger();
    @Nullable
    private final Runnable onZeroCallback;

    public RefCountDelegate(@Nullable Runnable onZeroCallback) {
        this(onZeroCallback, true);
    }

    /**
     * With defaultRetain false the count starts at 0, so retain() must come first or the first
     * release() drops it to -1.
     */
    public RefCountDelegate(@Nullable Runnable onZeroCallback, boolean defaultRetain) {
        this.onZeroCallback = onZeroCallback;
        refCount.set(defaultRetain ? 1 : 0);
    }

    public void retain() {
        refCount.incrementAndGet();
    }

    /**
     * The callback runs on the thread that brings the count to exactly 0, each time that happens.
     * Going below 0 only logs and never runs it.
     */
    public void release() {
        int ret = refCount.decrementAndGet();
        if (ret == 0) {
            if (onZeroCallback != null) {
                onZeroCallback.run();
            }
        } else if (ret < 0) {
            Trace.e("RefCountDelegate", " refCount error: refCount == " + ret + " this: " + this);
        }
    }
}
