/*
 * Records eight audio configuration values: the apm echo, noise and gain settings plus a jitter
 * type. They are held in pooled, resettable instances. obtain() returns a zeroed instance from a
 * two-slot soft-reference pool, the setters fill it, and recycle() puts it back under the shared
 * poolLock.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class AudioConfigStats {
    /**
     * Holds at most two soft references; a cleared one makes obtain() construct a new instance.
     */
    private static Queue<SoftReference<AudioConfigStats>> pool =
            new ArrayDeque<SoftReference<AudioConfigStats>>(2);
    private static final Object poolLock = new Object();

    @Keep
    public static AudioConfigStats obtain() {
        synchronized (poolLock) {
            AudioConfigStats acs = null;
            if (pool.size() > 0) {
                acs = pool.poll().get();
            }
            if (acs == null) {
                acs = new AudioConfigStats();
            }
            // Sets all eight fields to zero, with apmAecNonlinear at 0.0f, so no settings survive
            // from an earlier user.
            acs.reset();
            return acs;
        }
    }

    private void reset() {
        apmAecDelay = 0;
        apmAecNonlinear = 0;
        apmAecType = 0;
        jitterType = 0;
        apmAecCompressLevel = 0;
        apmNsType = 0;
        apmNsLevel = 0;
        apmAgcType = 0;
    }

    /**
     * When the pool already holds two references, this call keeps nothing. Do not use the instance
     * after recycling, as obtain() may reset it and hand it out again.
     */
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<AudioConfigStats>(this));
            }
        }
    }

    private AudioConfigStats() {

    }

    public int getApmAecDelay() {
        return apmAecDelay;
    }

    @Keep
    public void setApmAecDelay(int apmAecDelay) {
        this.apmAecDelay = apmAecDelay;
    }

    public float getApmAecNonlinear() {
        return apmAecNonlinear;
    }

    @Keep
    public void setApmAecNonlinear(float apmAecNonlinear) {
        this.apmAecNonlinear = apmAecNonlinear;
    }

    public int getApmAecType() {
        return apmAecType;
    }

    @Keep
    public void setApmAecType(int apmAecType) {
        this.apmAecType = apmAecType;
    }

    /**
     * jitterType and apmAgcType can be set but have no getters; toString() is the only place they
     * are read.
     */
    @Keep
    public void setJitterType(int jitterType) {
        this.jitterType = jitterType;
    }

    public int getApmAecCompressLevel() {
        return apmAecCompressLevel;
    }

    @Keep
    public void setApmAecCompressLevel(int apmAecCompressLevel) {
        this.apmAecCompressLevel = apmAecCompressLevel;
    }

    public int getApmNsType() {
        return apmNsType;
    }

    @Keep
    public void setApmNsType(int apmNsType) {
        this.apmNsType = apmNsType;
    }

    public int getApmNsLevel() {
        return apmNsLevel;
    }

    @Keep
    public void setApmNsLevel(int apmNsLevel) {
        this.apmNsLevel = apmNsLevel;
    }

    @Keep
    public void setApmAgcType(int apmAgcType) {
        this.apmAgcType = apmAgcType;
    }

    private int apmAecDelay;
    /**
     * The only float field; every other setting is an int.
     */
    private float apmAecNonlinear;
    private int apmAecType;
    private int jitterType;
    private int apmAecCompressLevel;
    private int apmNsType;
    private int apmNsLevel;
    private int apmAgcType;

    /**
     * Prints all eight settings in declaration order.
     */
    @Override
    public String toString() {
        return "AudioConfigStats{" +
                "apmAecDelay=" + apmAecDelay +
                ", apmAecNonlinear=" + apmAecNonlinear +
                ", apmAecType=" + apmAecType +
                ", jitterType=" + jitterType +
                ", apmAecCompressLevel=" + apmAecCompressLevel +
                ", apmNsType=" + apmNsType +
                ", apmNsLevel=" + apmNsLevel +
                ", apmAgcType=" + apmAgcType +
                '}';
    }
}
