/*
 * Holds receive-side audio counters and jitter-buffer figures that native code writes through the
 * annotated setters, and that Java code reads through the getters. Instances come from obtain,
 * which reuses one from a static queue of at most two soft references or builds a new one, and
 * then resets it. Callers hand it back with recycle. Both pool methods lock sPoolLock, so the pool
 * is shared safely among threads.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class AudioRxInfo {

	private static final Object sPoolLock = new Object();
	/**
	 * A soft reference lets the collector reclaim a pooled instance. obtain treats the resulting
	 * null like an empty pool.
	 */
	private static Queue<SoftReference<AudioRxInfo>> sPool = new ArrayDeque<>(2);

	@Keep
	@CalledByNative
	public static AudioRxInfo obtain() {
		synchronized (sPoolLock) {
			AudioRxInfo info = null;
			// The size check keeps ref from being null, since poll on an empty ArrayDeque returns
			// null.
			if (sPool.size() > 0) {
				SoftReference<AudioRxInfo> ref = sPool.poll();
				info = ref.get();
			}
			if (info == null) {
				info = new AudioRxInfo();
			}
			// Every path runs reset, so stuckTimeInterval is always -1 and the other fields are 0
			// when obtain returns.
			info.reset();
			return info;
		}
	}

	@Keep
	@CalledByNative
	public void recycle() {
		synchronized (sPoolLock) {
			// At two queued entries this instance is dropped. Callers must not read it after
			// recycle, since a later obtain may zero it for another user.
			if (sPool.size() < 2) {
				sPool.add(new SoftReference<>(this));
			}
		}
	}

	private AudioRxInfo() {
	}

	private void reset() {
		volume = 0;

		gapPacketCount = 0;
		normalPacketCount = 0;
		plcPacketCount = 0;
		outdataPacketCount = 0;
		freezeSessionRate = 0;
		// stuckTimeInterval resets to -1, not 0, so getStuckTimeInterval returns -1 until native
		// code calls the setter after obtain.
		stuckTimeInterval = -1;

		jbFrameListSize = 0;
		jbFrameListEffSize = 0;
		jbFrameListEffSize95 = 0;
		jbLoss400 = 0;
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

	public long getGapPacketCount() {
		return gapPacketCount;
	}

	@Keep
	@CalledByNative
	public void setGapPacketCount(long gapPacketCount) {
		this.gapPacketCount = gapPacketCount;
	}

	public long getNormalPacketCount() {
		return normalPacketCount;
	}

	@Keep
	@CalledByNative
	public void setNormalPacketCount(long normalPacketCount) {
		this.normalPacketCount = normalPacketCount;
	}

	public long getPlcPacketCount() {
		return plcPacketCount;
	}

	@Keep
	@CalledByNative
	public void setPlcPacketCount(long plcPacketCount) {
		this.plcPacketCount = plcPacketCount;
	}

	public long getOutdataPacketCount() {
		return outdataPacketCount;
	}

	@Keep
	@CalledByNative
	public void setOutdataPacketCount(long outdataPacketCount) {
		this.outdataPacketCount = outdataPacketCount;
	}

	public long getFreezeSessionRate() {
		return freezeSessionRate;
	}

	@Keep
	@CalledByNative
	public void setFreezeSessionRate(long freezeSessionRate) {
		this.freezeSessionRate = freezeSessionRate;
	}

	public long getStuckTimeInterval() {
		return stuckTimeInterval;
	}

	@Keep
	@CalledByNative
	public void setStuckTimeInterval(long stuckTimeInterval) {
		this.stuckTimeInterval = stuckTimeInterval;
	}

	public long getJbFrameListEffSize95() {
		return jbFrameListEffSize95;
	}

	/**
	 * The jbLoss400 setter and the jbFrameListEffSize95 setter sit next to each other's getters,
	 * so match them by name rather than by position.
	 */
	@Keep
	@CalledByNative
	public void setJbLoss400(long jbLoss400) {
		this.jbLoss400 = jbLoss400;
	}

	public long getJbLoss400() {
		return jbLoss400;
	}

	@Keep
	@CalledByNative
	public void setJbFrameListEffSize95(long jbFrameListEffSize95) {
		this.jbFrameListEffSize95 = jbFrameListEffSize95;
	}

	public long getJbFrameListSize() {
		return jbFrameListSize;
	}

	@Keep
	@CalledByNative
	public void setJbFrameListSize(long jbFrameListSize) {
		this.jbFrameListSize = jbFrameListSize;
	}

	public long getJbFrameListEffSize() {
		return jbFrameListEffSize;
	}

	@Keep
	@CalledByNative
	public void setJbFrameListEffSize(long jbFrameListEffSize) {
		this.jbFrameListEffSize = jbFrameListEffSize;
	}

	@Keep
	@CalledByNative
	public void setJbPrefetch(long jbPrefetch) {
		this.jbPrefetch = jbPrefetch;
	}

	public long getJbEffLevel() {
		return jbEffLevel;
	}

	@Keep
	@CalledByNative
	public void setJbEffLevel(long jbEffLevel) {
		this.jbEffLevel = jbEffLevel;
	}

	public long getJbNormal() {
		return jbNormal;
	}

	@Keep
	@CalledByNative
	public void setJbNormal(long jbNormal) {
		this.jbNormal = jbNormal;
	}

	public long getJbPlc() {
		return jbPlc;
	}

	@Keep
	@CalledByNative
	public void setJbPlc(long jbPlc) {
		this.jbPlc = jbPlc;
	}

	public long getJbCng() {
		return jbCng;
	}

	@Keep
	@CalledByNative
	public void setJbCng(long jbCng) {
		this.jbCng = jbCng;
	}

	public long getJbBlank() {
		return jbBlank;
	}

	@Keep
	@CalledByNative
	public void setJbBlank(long jbBlank) {
		this.jbBlank = jbBlank;
	}

	public long getJbFec() {
		return jbFec;
	}

	@Keep
	@CalledByNative
	public void setJbFec(long jbFec) {
		this.jbFec = jbFec;
	}

	public long getJbMiss() {
		return jbMiss;
	}

	@Keep
	@CalledByNative
	public void setJbMiss(long jbMiss) {
		this.jbMiss = jbMiss;
	}

	@Keep
	@CalledByNative
	public void setJbBuffering(long jbBuffering) {
		this.jbBuffering = jbBuffering;
	}

	@Keep
	@CalledByNative
	public void setJbBufferEmpty(long jbBufferEmpty) {
		this.jbBufferEmpty = jbBufferEmpty;
	}

	public long getJbBufferDelay() {
		return jbBufferDelay;
	}

	@Keep
	@CalledByNative
	public void setJbBufferDelay(long jbBufferDelay) {
		this.jbBufferDelay = jbBufferDelay;
	}

	/**
	 * volume, jbPrefetch, jbBuffering and jbBufferEmpty can only be set. They have no getters, and
	 * the class has no toString.
	 */
	@Keep
	@CalledByNative
	public void setVolume(int volume) {
		this.volume = volume;
	}

	public int getJbPutInPktNum() {
		return jbPutInPktNum;
	}

	/**
	 * Unlike the other jb values, jbPutInPktNum is an int, so the setter takes and the getter
	 * returns an int.
	 */
	@Keep
	@CalledByNative
	public void setJbPutInPktNum(int jbPutInPktNum) {
		this.jbPutInPktNum = jbPutInPktNum;
	}

	private int volume;

	private long gapPacketCount;
	private long normalPacketCount;
	private long plcPacketCount;
	private long outdataPacketCount;
	private long freezeSessionRate;
	/**
	 * The initializer agrees with reset. The private constructor is called only from obtain, which
	 * resets right after, so reset is what sets this value for every instance handed out.
	 */
	private long stuckTimeInterval = -1;

	private long jbFrameListSize;
	private long jbFrameListEffSize;
	private long jbFrameListEffSize95;
	private long jbLoss400;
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
	private int jbPutInPktNum;
}
