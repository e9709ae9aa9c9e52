/*
 * Holds seven int encoder figures in a small pool of reusable instances: obtain hands out a zeroed
 * instance, the setters fill it, the getters read it, and recycle offers it back for a later
 * obtain. Pool access is serialized on the class object, so obtain and recycle may be called from
 * different threads. An instance must not be used after recycle, since the next obtain may return
 * it again with its fields zeroed.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public class EncodeStatInfo {

    /**
     * At most two soft references are kept, and the garbage collector may clear a pooled instance
     * under memory pressure, which obtain treats like an empty pool.
     */
    private static final Queue<SoftReference<EncodeStatInfo>> pool = new ArrayDeque<>(2);

    private int encodeFrameRate;
    private int skipFrameRate;
    private int encodeLevel;
    private int encodeForceIFrame;
    private int encodeGop;
    private int encodeUsage;
    private int encodeStatus;

    /**
     * get EncodeStatInfo object from pool
     */
    @Keep
    @CalledByNative
    public static EncodeStatInfo obtain() {
        synchronized (EncodeStatInfo.class) {
            EncodeStatInfo info = null;
            SoftReference<EncodeStatInfo> reference = pool.poll();
            if (reference != null) {
                info = reference.get();
            }
            // Reached both when the pool is empty and when the polled reference had already been
            // cleared by the collector.
            if (info == null) {
                info = new EncodeStatInfo();
            }
            // Zeroing happens here, not in recycle, so a recycled object keeps its old values
            // until it is handed out again.
            info.reset();
            return info;
        }
    }

    public int getEncodeFrameRate() {
        return encodeFrameRate;
    }

    @Keep
    @CalledByNative
    public void setEncodeFrameRate(int encodeFrameRate) {
        this.encodeFrameRate = encodeFrameRate;
    }

    public int getSkipFrameRate() {
        return skipFrameRate;
    }

    @Keep
    @CalledByNative
    public void setSkipFrameRate(int skipFrameRate) {
        this.skipFrameRate = skipFrameRate;
    }

    public int getEncodeLevel() {
        return encodeLevel;
    }

    public void setEncodeLevel(int encodeLevel) {
        this.encodeLevel = encodeLevel;
    }

    public int getEncodeForceIFrame() {
        return encodeForceIFrame;
    }

    @Keep
    @CalledByNative
    public void setEncodeForceIFrame(int encodeForceIFrame) {
        this.encodeForceIFrame = encodeForceIFrame;
    }

    public int getEncodeGop() {
        return encodeGop;
    }

    @Keep
    @CalledByNative
    public void setEncodeGop(int encodeGop) {
        this.encodeGop = encodeGop;
    }

    public int getEncodeUsage() {
        return encodeUsage;
    }

    @Keep
    @CalledByNative
    public void setEncodeUsage(int encodeUsage) {
        this.encodeUsage = encodeUsage;
    }

    public int getEncodeStatus() {
        return encodeStatus;
    }

    public void setEncodeStatus(int encodeStatus) {
        this.encodeStatus = encodeStatus;
    }

    @Keep
    @CalledByNative
    public void recycle() {
        synchronized (EncodeStatInfo.class) {
            // With two references already queued, a third recycled instance is not added and is
            // left to normal garbage collection.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Private so instances come only from obtain and always pass through reset.
     */
    private EncodeStatInfo() {
    }

    private void reset() {
        encodeFrameRate = 0;
        skipFrameRate = 0;
        encodeLevel = 0;
        encodeGop = 0;
        encodeForceIFrame = 0;
        encodeUsage = 0;
        encodeStatus = 0;
    }
}
