/*
 * Holds receive-side audio figures for one stream: packet counts by kind, freeze and stuck timing,
 * and a set of jb counters. obtain() takes an instance from a two-slot soft-reference pool or
 * builds one, resets it, and hands it out. The setters fill it, the getters read it, and recycle()
 * offers it back. Only stuckTimeInterval starts at -1 rather than 0, both at construction and
 * after reset.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class AudioRxInfo {
    /**
     * Static and shared, and accessed only while holding poolLock. Its size stays at two or fewer
     * because recycle() refuses further entries.
     */
    private static Queue<SoftReference<AudioRxInfo>> pool =
            new ArrayDeque<SoftReference<AudioRxInfo>>(2);

    private static final Object poolLock = new Object();

    @Keep
    public static AudioRxInfo obtain() {
        synchronized (poolLock) {
            AudioRxInfo rxInfo = null;
            // Testing size first means poll() is never called on an empty queue; get() may still
            // return null if the collector cleared the reference.
            if (pool.size() > 0) {
                rxInfo = pool.poll().get();
            }
            if (rxInfo == null) {
                rxInfo = new AudioRxInfo();
            }
            // Runs on every path, so a caller always receives the defaults below wherever the
            // instance came from.
            rxInfo.reset();
            return rxInfo;
        }
    }

    /**
     * Keeps this instance for reuse only if fewer than two are pooled; otherwise nothing is
     * stored. Example: the pool holds one reference, recycle() adds a second, and the next
     * obtain() returns the older one first.
     */
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<AudioRxInfo>(this));
            }
        }
    }

    private AudioRxInfo() {

    }

    /**
     * Sets every field to 0 except stuckTimeInterval, which becomes -1 to match its field
     * initializer. getStuckTimeInterval() therefore returns -1 after obtain() until
     * setStuckTimeInterval is called with another value.
     */
    private void reset() {
        volume = 0;
        gapPacketCount = 0;
        normalPacketCount = 0;
        plcPacketCount = 0;
        outdataPacketCount = 0;
        freezeSessionRate = 0;
        stuckTimeInterval = -1;
        jbFrameListSize = 0;
        jbFrameListEffSize = 0;
        jbPrefetch = 0;
        jbEffLevel = 0;
        jbNormal = 0;
        jbPlc = 0;
        jbCng = 0;
        jbBlank = 0;
        jbFec = 0;
        jbMiss = 0;
        jbBuffering = 0;
        jbBufferEmpty = 0;
        jbBufferDelay = 0;
        jbPutInPktNum = 0;
    }

    private int volume;

    private long gapPacketCount;

    private long normalPacketCount;

    private long plcPacketCount;

    private long outdataPacketCount;

    private long freezeSessionRate;

    /**
     * The -1 initializer applies to instances the constructor builds fresh, and reset() applies
     * the same value. Changing this default means changing it in both places.
     */
    private long stuckTimeInterval = -1;

    private long jbFrameListSize;

    private long jbFrameListEffSize;

    private long jbPrefetch;

    private long jbEffLevel;

    private long jbNormal;

    private long jbPlc;

    private long jbCng;

    private long jbBlank;

    private long jbFec;

    private long jbMiss;

    private long jbBuffering;

    private long jbBufferEmpty;

    private long jbBufferDelay;

    /**
     * jbPutInPktNum is an int while the other counters are long, and its getter and setter use int
     * too, so values above Integer.MAX_VALUE cannot be stored.
     */
    private int jbPutInPktNum;

    public long getGapPacketCount() {
        return gapPacketCount;
    }

    @Keep
    public void setGapPacketCount(long gapPacketCount) {
        this.gapPacketCount = gapPacketCount;
    }

    public long getNormalPacketCount() {
        return normalPacketCount;
    }

    @Keep
    public void setNormalPacketCount(long normalPacketCount) {
        this.normalPacketCount = normalPacketCount;
    }

    public long getPlcPacketCount() {
        return plcPacketCount;
    }

    @Keep
    public void setPlcPacketCount(long plcPacketCount) {
        this.plcPacketCount = plcPacketCount;
    }

    public long getOutdataPacketCount() {
        return outdataPacketCount;
    }

    @Keep
    public void setOutdataPacketCount(long outdataPacketCount) {
        this.outdataPacketCount = outdataPacketCount;
    }

    public long getFreezeSessionRate() {
        return freezeSessionRate;
    }

    @Keep
    public void setFreezeSessionRate(long freezeSessionRate) {
        this.freezeSessionRate = freezeSessionRate;
    }

    public long getStuckTimeInterval() {
        return stuckTimeInterval;
    }

    /**
     * Accepts any long, including -1, which is also the reset value.
     */
    @Keep
    public void setStuckTimeInterval(long stuckTimeInterval) {
        this.stuckTimeInterval = stuckTimeInterval;
    }

    public long getJbFrameListSize() {
        return jbFrameListSize;
    }

    @Keep
    public void setJbFrameListSize(long jbFrameListSize) {
        this.jbFrameListSize = jbFrameListSize;
    }

    @Keep
    public void setJbFrameListEffSize(long jbFrameListEffSize) {
        this.jbFrameListEffSize = jbFrameListEffSize;
    }

    @Keep
    public void setJbPrefetch(long jbPrefetch) {
        this.jbPrefetch = jbPrefetch;
    }

    public long getJbEffLevel() {
        return jbEffLevel;
    }

    @Keep
    public void setJbEffLevel(long jbEffLevel) {
        this.jbEffLevel = jbEffLevel;
    }

    public long getJbNormal() {
        return jbNormal;
    }

    @Keep
    public void setJbNormal(long jbNormal) {
        this.jbNormal = jbNormal;
    }

    public long getJbPlc() {
        return jbPlc;
    }

    @Keep
    public void setJbPlc(long jbPlc) {
        this.jbPlc = jbPlc;
    }

    public long getJbCng() {
        return jbCng;
    }

    @Keep
    public void setJbCng(long jbCng) {
        this.jbCng = jbCng;
    }

    public long getJbBlank() {
        return jbBlank;
    }

    @Keep
    public void setJbBlank(long jbBlank) {
        this.jbBlank = jbBlank;
    }

    public long getJbFec() {
        return jbFec;
    }

    @Keep
    public void setJbFec(long jbFec) {
        this.jbFec = jbFec;
    }

    public long getJbMiss() {
        return jbMiss;
    }

    @Keep
    public void setJbMiss(long jbMiss) {
        this.jbMiss = jbMiss;
    }

    @Keep
    public void setJbBuffering(long jbBuffering) {
        this.jbBuffering = jbBuffering;
    }

    @Keep
    public void setJbBufferEmpty(long jbBufferEmpty) {
        this.jbBufferEmpty = jbBufferEmpty;
    }

    public long getJbBufferDelay() {
        return jbBufferDelay;
    }

    @Keep
    public void setJbBufferDelay(long jbBufferDelay) {
        this.jbBufferDelay = jbBufferDelay;
    }

    @Keep
    public void setVolume(int v) {
        this.volume = v;
    }

    public int getJbPutInPktNum() {
        return jbPutInPktNum;
    }

    @Keep
    public void setJbPutInPktNum(int jbPutInPktNum) {
        this.jbPutInPktNum = jbPutInPktNum;
    }
}
