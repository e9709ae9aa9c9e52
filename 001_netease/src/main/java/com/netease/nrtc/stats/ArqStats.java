/*
 * Holds audio and video retransmit, NACK-interval and packet-count figures that native code sets
 * through the annotated setters. On the Java side they are visible only through toString. obtain
 * returns a zeroed instance, either reused from a static queue of at most two soft references or
 * newly built, and recycle offers it back. All threads share the pool, and both methods
 * synchronize on sPoolLock.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class ArqStats {

	private static final Object sPoolLock = new Object();
	/**
	 * Each entry is a soft reference, so the collector may clear a pooled instance under memory
	 * pressure. obtain then finds null and allocates a new one.
	 */
	private static Queue<SoftReference<ArqStats>> sPool = new ArrayDeque<>(2);

	@Keep
	@CalledByNative
	public static ArqStats obtain() {
		synchronized (sPoolLock) {
			ArqStats stats = null;
			// Without the size check, poll on an empty queue would return null and ref.get() would
			// throw.
			if (sPool.size() > 0) {
				SoftReference<ArqStats> ref = sPool.poll();
				stats = ref.get();
			}
			if (stats == null) {
				stats = new ArqStats();
			}
			// Every path reaches reset, so a reused instance never carries the previous user's
			// counts.
			stats.reset();
			return stats;
		}
	}

	@Keep
	@CalledByNative
	public void recycle() {
		synchronized (sPoolLock) {
			// The pool stops at two entries. The caller must not keep using the object after this
			// call, because the next obtain can hand it out again.
			if (sPool.size() < 2) {
				sPool.add(new SoftReference<>(this));
			}
		}
	}

	private ArqStats() {
	}

	/**
	 * Zeroes all sixteen fields: the eight delay and interval values first, then the eight packet
	 * counts. A field added to the class must also be zeroed here, or pooled instances will carry
	 * its old value into the next use.
	 */
	private void reset() {
		videoRetransmitFailedCount = 0;
		videoArqDelay = 0;
		videoMaxNackIntervalFirstTime = 0;
		videoMaxNackInterval = 0;
		audioRetransmitFailedCount = 0;
		audioArqDelay = 0;
		audioMaxNackIntervalFirstTime = 0;
		audioMaxNackInterval = 0;

		videoTotalPtks = 0;
		videoArqPkts = 0;
		videoFecPkts = 0;
		videoMaxRespondPkts = 0;
		audioTotalPtks = 0;
		audioArqPkts = 0;
		audioFecPkts = 0;
		audioMaxRespondPkts = 0;
	}

	@Keep
	@CalledByNative
	public void setVideoRetransmitFailedCount(long videoRetransmitFailedCount) {
		this.videoRetransmitFailedCount = videoRetransmitFailedCount;
	}

	@Keep
	@CalledByNative
	public void setVideoArqDelay(long videoArqDelay) {
		this.videoArqDelay = videoArqDelay;
	}

	@Keep
	@CalledByNative
	public void setVideoMaxNackIntervalFirstTime(long videoMaxNackIntervalFirstTime) {
		this.videoMaxNackIntervalFirstTime = videoMaxNackIntervalFirstTime;
	}

	@Keep
	@CalledByNative
	public void setVideoMaxNackInterval(long videoMaxNackInterval) {
		this.videoMaxNackInterval = videoMaxNackInterval;
	}

	@Keep
	@CalledByNative
	public void setAudioRetransmitFailedCount(long audioRetransmitFailedCount) {
		this.audioRetransmitFailedCount = audioRetransmitFailedCount;
	}

	@Keep
	@CalledByNative
	public void setAudioArqDelay(long audioArqDelay) {
		this.audioArqDelay = audioArqDelay;
	}

	@Keep
	@CalledByNative
	public void setAudioMaxNackIntervalFirstTime(long audioMaxNackIntervalFirstTime) {
		this.audioMaxNackIntervalFirstTime = audioMaxNackIntervalFirstTime;
	}

	@Keep
	@CalledByNative
	public void setAudioMaxNackInterval(long audioMaxNackInterval) {
		this.audioMaxNackInterval = audioMaxNackInterval;
	}

	@Keep
	@CalledByNative
	public void setVideoTotalPtks(long videoTotalPtks) {
		this.videoTotalPtks = videoTotalPtks;
	}

	@Keep
	@CalledByNative
	public void setVideoArqPkts(long videoArqPkts) {
		this.videoArqPkts = videoArqPkts;
	}

	@Keep
	@CalledByNative
	public void setVideoFecPkts(long videoFecPkts) {
		this.videoFecPkts = videoFecPkts;
	}

	@Keep
	@CalledByNative
	public void setVideoMaxRespondPkts(long videoMaxRespondPkts) {
		this.videoMaxRespondPkts = videoMaxRespondPkts;
	}

	@Keep
	@CalledByNative
	public void setAudioTotalPtks(long audioTotalPtks) {
		this.audioTotalPtks = audioTotalPtks;
	}

	@Keep
	@CalledByNative
	public void setAudioArqPkts(long audioArqPkts) {
		this.audioArqPkts = audioArqPkts;
	}

	@Keep
	@CalledByNative
	public void setAudioFecPkts(long audioFecPkts) {
		this.audioFecPkts = audioFecPkts;
	}

	@Keep
	@CalledByNative
	public void setAudioMaxRespondPkts(long audioMaxRespondPkts) {
		this.audioMaxRespondPkts = audioMaxRespondPkts;
	}

	/**
	 * Video and audio fields come in matching pairs, listed in the same order in reset, the
	 * setters and toString.
	 */
	private long videoRetransmitFailedCount;
	private long videoArqDelay;
	private long videoMaxNackIntervalFirstTime;
	private long videoMaxNackInterval;
	private long audioRetransmitFailedCount;
	private long audioArqDelay;
	private long audioMaxNackIntervalFirstTime;
	private long audioMaxNackInterval;

	private long videoTotalPtks;
	private long videoArqPkts;
	private long videoFecPkts;
	private long videoMaxRespondPkts;
	private long audioTotalPtks;
	private long audioArqPkts;
	private long audioFecPkts;
	private long audioMaxRespondPkts;

	@Override
	public String toString() {
		// Prints all sixteen fields in declaration order, video before audio in each group.
		final StringBuilder sb = new StringBuilder("ArqStats{");
		sb.append("videoRetransmitFailedCount=").append(videoRetransmitFailedCount);
		sb.append(", videoArqDelay=").append(videoArqDelay);
		sb.append(", videoMaxNackIntervalFirstTime=").append(videoMaxNackIntervalFirstTime);
		sb.append(", videoMaxNackInterval=").append(videoMaxNackInterval);
		sb.append(", audioRetransmitFailedCount=").append(audioRetransmitFailedCount);
		sb.append(", audioArqDelay=").append(audioArqDelay);
		sb.append(", audioMaxNackIntervalFirstTime=").append(audioMaxNackIntervalFirstTime);
		sb.append(", audioMaxNackInterval=").append(audioMaxNackInterval);
		sb.append(", videoTotalPtks=").append(videoTotalPtks);
		sb.append(", videoArqPkts=").append(videoArqPkts);
		sb.append(", videoFecPkts=").append(videoFecPkts);
		sb.append(", videoMaxRespondPkts=").append(videoMaxRespondPkts);
		sb.append(", audioTotalPtks=").append(audioTotalPtks);
		sb.append(", audioArqPkts=").append(audioArqPkts);
		sb.append(", audioFecPkts=").append(audioFecPkts);
		sb.append(", audioMaxRespondPkts=").append(audioMaxRespondPkts);
		sb.append('}');
		return sb.toString();
	}
}
