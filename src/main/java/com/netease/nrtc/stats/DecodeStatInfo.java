/*
 * Keeps decoder-side figures in pooled instances: frame rate, skipped frames, usage, delay and
 * decoder type. obtain() and recycle() synchronize on the class object itself rather than on a
 * separate lock. Both share a two-slot queue of soft references.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 解码侧统计信息
 */
@Keep
public class DecodeStatInfo {
    // Pool for reusing instances of this class
    private static final Queue<SoftReference<DecodeStatInfo>> pool =
            new ArrayDeque<SoftReference<DecodeStatInfo>>(2);

    /**
     *
     * @return a reset instance, taken from the pool when one is available
     */
    @Keep
    public static DecodeStatInfo obtain() {
        // Locking on DecodeStatInfo.class means any other code that synchronizes on this class
        // object contends with the pool.
        synchronized (DecodeStatInfo.class) {
            DecodeStatInfo info = null;
            // poll() returns null on an empty queue; the check below then builds a new instance,
            // just as it does for a cleared reference.
            SoftReference<DecodeStatInfo> reference = pool.poll();

            if (reference != null) {
                info = reference.get();
            }
            if (info == null) {
                info = new DecodeStatInfo();
            }
            // Fresh and reused instances both leave with all fields at 0.
            info.reset();
            return info;
        }
    }

    private DecodeStatInfo() {}

    private int decodeFrameRate;
    public int getDecodeFrameRate() {
        return decodeFrameRate;
    }
    public void setDecodeFrameRate(int frameRate) {
        this.decodeFrameRate = frameRate;
    }

    private int decodeSkipCount;
    public void setDecodeSkipCount(int skipCount) {
        this.decodeSkipCount = skipCount;
    }
    public int getDecodeSkipCount() {
        return decodeSkipCount;
    }

    private int decodeUsage;
    public int getDecodeUsage() {
        return decodeUsage;
    }
    @Keep
    public void setDecodeUsage(int usage) {
        this.decodeUsage = usage;
    }

    private int decodeDelay;
    @Keep
    public void setDecodeDelay(int delay) {
        this.decodeDelay = delay;
    }

    /**
     * Returns early once two references are pooled, leaving extra instances to the collector. The
     * caller should stop using this instance afterwards.
     */
    @Keep
    public void recycle() {
        synchronized (DecodeStatInfo.class) {
            if (pool.size() >= 2) {
                return;
            }
            pool.add(new SoftReference<DecodeStatInfo>(this));
        }
    }

    /**
     * decoderType is cleared here even though it is declared below this method. Any field added
     * later must be added here too, or reused instances will keep its old value.
     */
    private void reset() {
        decodeFrameRate = 0;
        decodeSkipCount = 0;
        decodeDelay = 0;
        decodeUsage = 0;
        decoderType = 0;
    }

    private int decoderType;

    public int getDecoderType() {
        return decoderType;
    }

    @Keep
    public void setDecoderType(int decoderType) {
        this.decoderType = decoderType;
    }

    /**
     * Returns decodeDelay, the value passed to setDecodeDelay; there is no separate time field.
     */
    public int getDecodeTime() {
        return decodeDelay;
    }
}
