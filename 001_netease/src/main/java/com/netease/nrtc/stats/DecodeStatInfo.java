/*
 * Holds decode time, count, delay and usage figures. It is pooled through obtain and recycle with
 * at most two soft references, but locks on DecodeStatInfo.class rather than a separate lock
 * object.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public class DecodeStatInfo {

	private static final Queue<SoftReference<DecodeStatInfo>> sPool = new ArrayDeque<>(2);

	@Keep
	@CalledByNative
	public static DecodeStatInfo obtain() {
		synchronized (DecodeStatInfo.class) {
			// poll returns null on an empty queue, and get() returns null once the collector
			// clears the referent. Both cases fall through to a new instance.
			SoftReference<DecodeStatInfo> ref = sPool.poll();
			DecodeStatInfo statInfo = ref != null ? ref.get() : null;
			if (statInfo == null) {
				statInfo = new DecodeStatInfo();
			}
			statInfo.reset();
			return statInfo;
		}
	}

	private DecodeStatInfo() {

	}

	private int decodeTime;
	private int decodeCount;
	/**
	 * decodeDelay has a setter but no getter.
	 */
	private int decodeDelay;
	private int decodeUsage;

	public int getDecodeTime() {
		return decodeTime;
	}
	public void setDecodeTime(int decodeTime) {
		this.decodeTime = decodeTime;
	}
	public void setDecodeCount(int decodeCount) {
		this.decodeCount = decodeCount;
	}
	public int getDecodeCount() {
		return decodeCount;
	}
	public int getDecodeUsage() {
		return decodeUsage;
	}

	@Keep
	@CalledByNative
	public void setDecodeUsage(int decodeUsage) {
		this.decodeUsage = decodeUsage;
	}

	@Keep
	@CalledByNative
	public void setDecodeDelay(int decodeDelay) {
		this.decodeDelay = decodeDelay;
	}

	@Keep
	@CalledByNative
	public void recycle() {
		synchronized (DecodeStatInfo.class) {
			// A full pool of two means this instance is not queued and is left to the garbage
			// collector. Callers still must not use it after recycle.
			if (sPool.size() >= 2) {
				return;
			}
			sPool.add(new SoftReference<>(this));
		}
	}

	/**
	 * obtain calls this on every path, so all four fields start at 0.
	 */
	private void reset() {
		decodeTime = 0;
		decodeCount = 0;
		decodeDelay = 0;
		decodeUsage = 0;
	}
}
