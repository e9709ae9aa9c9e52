/*
 * Holds five audio capture, playback and energy figures that native code sets through the
 * annotated setters. Java code reads them through the getters or toString. obtain hands out a
 * zeroed instance, reused from a static queue of up to two soft references or newly built. recycle
 * offers the instance back, and both methods lock sPoolLock.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class AudioStats {

	private static final Object sPoolLock = new Object();
	/**
	 * The collector may clear a queued instance. obtain then sees null from get() and allocates.
	 */
	private static Queue<SoftReference<AudioStats>> sPool = new ArrayDeque<>(2);

	@Keep
	@CalledByNative
	public static AudioStats obtain() {
		synchronized (sPoolLock) {
			AudioStats stats = null;
			if (sPool.size() > 0) {
				SoftReference<AudioStats> ref = sPool.poll();
				stats = ref.get();
			}
			if (stats == null) {
				stats = new AudioStats();
			}
			// Zeroing here means a reused object never leaks the previous caller's values.
			stats.reset();
			return stats;
		}
	}

	private AudioStats() {
	}

	private void reset() {
		captureInterval = 0;
		playbackInterval = 0;
		maxSentEnergy = 0;
		maxCapturedEnergy = 0;
		maxPlayoutEnergy = 0;
	}

	@Keep
	@CalledByNative
	public void recycle() {
		synchronized (sPoolLock) {
			// Over two queued entries the instance is dropped. Do not use it after recycle,
			// because obtain may hand it out again.
			if (sPool.size() < 2) {
				sPool.add(new SoftReference<>(this));
			}
		}
	}

	public int getCaptureInterval() {
		return captureInterval;
	}

	@Keep
	@CalledByNative
	public void setCaptureInterval(int captureInterval) {
		this.captureInterval = captureInterval;
	}

	public int getPlaybackInterval() {
		return playbackInterval;
	}

	@Keep
	@CalledByNative
	public void setPlaybackInterval(int playbackInterval) {
		this.playbackInterval = playbackInterval;
	}

	public int getMaxSentEnergy() {
		return maxSentEnergy;
	}

	@Keep
	@CalledByNative
	public void setMaxSentEnergy(int maxSentEnergy) {
		this.maxSentEnergy = maxSentEnergy;
	}

	public int getMaxCapturedEnergy() {
		return maxCapturedEnergy;
	}

	@Keep
	@CalledByNative
	public void setMaxCapturedEnergy(int maxCapturedEnergy) {
		this.maxCapturedEnergy = maxCapturedEnergy;
	}

	public int getMaxPlayoutEnergy() {
		return maxPlayoutEnergy;
	}

	@Keep
	@CalledByNative
	public void setMaxPlayoutEnergy(int maxPlayoutEnergy) {
		this.maxPlayoutEnergy = maxPlayoutEnergy;
	}

	@Override
	public String toString() {
		// Prints the five fields in declaration order.
		final StringBuilder sb = new StringBuilder("AudioStats{");
		sb.append("captureInterval=").append(captureInterval);
		sb.append(", playbackInterval=").append(playbackInterval);
		sb.append(", maxSentEnergy=").append(maxSentEnergy);
		sb.append(", maxCapturedEnergy=").append(maxCapturedEnergy);
		sb.append(", maxPlayoutEnergy=").append(maxPlayoutEnergy);
		sb.append('}');
		return sb.toString();
	}

	private int captureInterval;
	private int playbackInterval;
	private int maxSentEnergy;
	private int maxCapturedEnergy;
	private int maxPlayoutEnergy;
}
