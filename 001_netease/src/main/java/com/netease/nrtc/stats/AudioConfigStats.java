/*
 * Holds the audio-processing and jitter configuration values that native code reports through the
 * annotated setters. Most of them can be read back through getters. Instances are pooled: obtain
 * reuses or builds one and zeroes it, and recycle returns it to a shared queue of at most two soft
 * references guarded by sPoolLock.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class AudioConfigStats {

	private static final Object sPoolLock = new Object();
	/**
	 * A cleared soft reference yields null in obtain, which then allocates a new instance.
	 */
	private static Queue<SoftReference<AudioConfigStats>> sPool = new ArrayDeque<>(2);

	@Keep
	@CalledByNative
	public static AudioConfigStats obtain() {
		synchronized (sPoolLock) {
			AudioConfigStats stats = null;
			if (sPool.size() > 0) {
				SoftReference<AudioConfigStats> ref = sPool.poll();
				stats = ref.get();
			}
			if (stats == null) {
				stats = new AudioConfigStats();
			}
			// Zeroing here, not in recycle, gives every caller a clean object regardless of where
			// it came from.
			stats.reset();
			return stats;
		}
	}

	@Keep
	@CalledByNative
	public void recycle() {
		synchronized (sPoolLock) {
			// Beyond two queued entries, the instance is left to the garbage collector. The caller
			// must not use it after recycle.
			if (sPool.size() < 2) {
				sPool.add(new SoftReference<>(this));
			}
		}
	}

	private AudioConfigStats() {
	}

	/**
	 * Zeroes all eight fields, including the float apmAecNonlinear, which becomes 0.0.
	 */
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

	public int getApmAecDelay() {
		return apmAecDelay;
	}

	@Keep
	@CalledByNative
	public void setApmAecDelay(int apmAecDelay) {
		this.apmAecDelay = apmAecDelay;
	}

	public float getApmAecNonlinear() {
		return apmAecNonlinear;
	}

	@Keep
	@CalledByNative
	public void setApmAecNonlinear(float apmAecNonlinear) {
		this.apmAecNonlinear = apmAecNonlinear;
	}

	public int getApmAecType() {
		return apmAecType;
	}

	@Keep
	@CalledByNative
	public void setApmAecType(int apmAecType) {
		this.apmAecType = apmAecType;
	}

	/**
	 * jitterType and apmAgcType have setters but no getters, so their values can only be seen
	 * through toString.
	 */
	@Keep
	@CalledByNative
	public void setJitterType(int jitterType) {
		this.jitterType = jitterType;
	}

	public int getApmAecCompressLevel() {
		return apmAecCompressLevel;
	}

	@Keep
	@CalledByNative
	public void setApmAecCompressLevel(int apmAecCompressLevel) {
		this.apmAecCompressLevel = apmAecCompressLevel;
	}

	public int getApmNsType() {
		return apmNsType;
	}

	@Keep
	@CalledByNative
	public void setApmNsType(int apmNsType) {
		this.apmNsType = apmNsType;
	}

	public int getApmNsLevel() {
		return apmNsLevel;
	}

	@Keep
	@CalledByNative
	public void setApmNsLevel(int apmNsLevel) {
		this.apmNsLevel = apmNsLevel;
	}

	@Keep
	@CalledByNative
	public void setApmAgcType(int apmAgcType) {
		this.apmAgcType = apmAgcType;
	}

	private int apmAecDelay;
	private float apmAecNonlinear;
	private int apmAecType;
	private int jitterType;
	private int apmAecCompressLevel;
	private int apmNsType;
	private int apmNsLevel;
	private int apmAgcType;

	@Override
	public String toString() {
		// Prints all eight fields, with apmAecNonlinear printed as a float.
		final StringBuilder sb = new StringBuilder("AudioConfigStats{");
		sb.append("apmAecDelay=").append(apmAecDelay);
		sb.append(", apmAecNonlinear=").append(apmAecNonlinear);
		sb.append(", apmAecType=").append(apmAecType);
		sb.append(", jitterType=").append(jitterType);
		sb.append(", apmAecCompressLevel=").append(apmAecCompressLevel);
		sb.append(", apmNsType=").append(apmNsType);
		sb.append(", apmNsLevel=").append(apmNsLevel);
		sb.append(", apmAgcType=").append(apmAgcType);
		sb.append('}');
		return sb.toString();
	}
}
