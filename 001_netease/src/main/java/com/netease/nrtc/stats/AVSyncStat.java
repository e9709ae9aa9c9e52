/*
 * Holds one snapshot of audio/video sync counters that native code fills through the annotated
 * setters, and reuses snapshots through a small shared pool. A caller gets an instance from
 * obtain, which always hands it back zeroed. The caller then sets fields, reads them through the
 * getters or copies them with copyFrom, and hands the instance back with recycle. The pool and its
 * lock are static, so every thread shares the same two slots.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public class AVSyncStat {

	/**
	 * Guards sPool: obtain and recycle both take this lock, so a poll and an add never interleave
	 * across threads.
	 */
	private static final Object sPoolLock = new Object();
	/**
	 * Holds at most two soft references, because recycle stops adding at size 2. The garbage
	 * collector may clear a referent while it waits here. In that case get() returns null and
	 * obtain builds a fresh object instead.
	 */
	private static Queue<SoftReference<AVSyncStat>> sPool = new ArrayDeque<>(2);

	@Keep
	@CalledByNative
	public static AVSyncStat obtain() {
		synchronized (sPoolLock) {
			AVSyncStat stat = null;
			// The size check keeps poll from running on an empty ArrayDeque. There poll would
			// return null, and ref.get() on the next line would then throw.
			if (sPool.size() > 0) {
				SoftReference<AVSyncStat> ref = sPool.poll();
				stat = ref.get();
			}
			if (stat == null) {
				stat = new AVSyncStat();
			}
			// Zeroing happens here rather than in recycle, so each caller starts from all-zero
			// fields whether the object is new or reused. A recycled object keeps its old values
			// while it sits in the pool.
			stat.reset();
			return stat;
		}
	}

	@Keep
	@CalledByNative
	public void recycle() {
		synchronized (sPoolLock) {
			// With two references already queued, this instance is not added and is left to the
			// garbage collector. Either way the caller must stop using it after recycle, because
			// the next obtain may hand the same instance to another user and zero it.
			if (sPool.size() < 2) {
				sPool.add(new SoftReference<>(this));
			}
		}
	}

	/**
	 * baseTimestamp and lastTimestamp are written only through the plain setters near the end.
	 * reset zeroes them, but copyFrom leaves them as they were.
	 */
	private long baseTimestamp;
	private long lastTimestamp;
	/**
	 * The getters return these three diff and delay values as last set, with no conversion.
	 */
	private long maxVideoAudioTimestampDiff;  ///< max timestamp diff of video and audio
	private long maxAudioVideoTimestampDiff;  ///< max timestamp diff of audio and video
	private long audioJitterbufferExtraDelay; ///< audio jitterbuffer extra delay
	private long videoAccelerateFastNum;
	private long videoAccelerateMediumNum;
	private long videoAccelerateSlowNum;
	private long videoDecelerateFastNum;
	private long videoDecelerateMediumNum;
	private long videoDecelerateSlowNum;
	private long audioAccelerateNum;         ///< accelerate count of audio
	private long audioDecelerateNum;         ///< decelerate count of audio
	private long decodeOnlyFrames;
	private long totalDecodeOnlyFrames;

	private AVSyncStat() {
	}

	private void reset() {
		baseTimestamp = 0;
		lastTimestamp = 0;
		maxVideoAudioTimestampDiff = 0;
		maxAudioVideoTimestampDiff = 0;
		audioJitterbufferExtraDelay = 0;
		videoAccelerateFastNum = 0;
		videoAccelerateMediumNum = 0;
		videoAccelerateSlowNum = 0;
		videoDecelerateFastNum = 0;
		videoDecelerateMediumNum = 0;
		videoDecelerateSlowNum = 0;
		audioAccelerateNum = 0;
		audioDecelerateNum = 0;
		decodeOnlyFrames = 0;
		totalDecodeOnlyFrames = 0;
	}

	/**
	 * Copies every diff, delay and count field from other, but not baseTimestamp or lastTimestamp,
	 * so the target keeps its own timestamps. other must be non-null, since its fields are read
	 * directly. Passing this as other leaves every value unchanged.
	 */
	public void copyFrom(AVSyncStat other) {
		this.maxVideoAudioTimestampDiff = other.maxVideoAudioTimestampDiff;
		this.maxAudioVideoTimestampDiff = other.maxAudioVideoTimestampDiff;
		this.audioJitterbufferExtraDelay = other.audioJitterbufferExtraDelay;
		this.videoAccelerateFastNum = other.videoAccelerateFastNum;
		this.videoAccelerateMediumNum = other.videoAccelerateMediumNum;
		this.videoAccelerateSlowNum = other.videoAccelerateSlowNum;
		this.videoDecelerateFastNum = other.videoDecelerateFastNum;
		this.videoDecelerateMediumNum = other.videoDecelerateMediumNum;
		this.videoDecelerateSlowNum = other.videoDecelerateSlowNum;
		this.audioAccelerateNum = other.audioAccelerateNum;
		this.audioDecelerateNum = other.audioDecelerateNum;
		this.decodeOnlyFrames = other.decodeOnlyFrames;
		this.totalDecodeOnlyFrames = other.totalDecodeOnlyFrames;
	}

	public long getMaxVideoAudioTimestampDiff() {
		return maxVideoAudioTimestampDiff;
	}

	@Keep
	@CalledByNative
	public void setMaxVideoAudioTimestampDiff(long maxVideoAudioTimestampDiff) {
		this.maxVideoAudioTimestampDiff = maxVideoAudioTimestampDiff;
	}

	public long getMaxAudioVideoTimestampDiff() {
		return maxAudioVideoTimestampDiff;
	}

	@Keep
	@CalledByNative
	public void setMaxAudioVideoTimestampDiff(long maxAudioVideoTimestampDiff) {
		this.maxAudioVideoTimestampDiff = maxAudioVideoTimestampDiff;
	}

	public long getAudioJitterbufferExtraDelay() {
		return audioJitterbufferExtraDelay;
	}

	@Keep
	@CalledByNative
	public void setAudioJitterbufferExtraDelay(long audioJitterbufferExtraDelay) {
		this.audioJitterbufferExtraDelay = audioJitterbufferExtraDelay;
	}

	@Keep
	@CalledByNative
	public void setVideoAccelerateFastNum(long videoAccelerateFastNum) {
		this.videoAccelerateFastNum = videoAccelerateFastNum;
	}

	@Keep
	@CalledByNative
	public void setVideoAccelerateMediumNum(long videoAccelerateMediumNum) {
		this.videoAccelerateMediumNum = videoAccelerateMediumNum;
	}

	@Keep
	@CalledByNative
	public void setVideoAccelerateSlowNum(long videoAccelerateSlowNum) {
		this.videoAccelerateSlowNum = videoAccelerateSlowNum;
	}

	@Keep
	@CalledByNative
	public void setVideoDecelerateFastNum(long videoDecelerateFastNum) {
		this.videoDecelerateFastNum = videoDecelerateFastNum;
	}

	@Keep
	@CalledByNative
	public void setVideoDecelerateMediumNum(long videoDecelerateMediumNum) {
		this.videoDecelerateMediumNum = videoDecelerateMediumNum;
	}

	@Keep
	@CalledByNative
	public void setVideoDecelerateSlowNum(long videoDecelerateSlowNum) {
		this.videoDecelerateSlowNum = videoDecelerateSlowNum;
	}

	@Keep
	@CalledByNative
	public void setAudioAccelerateNum(long audioAccelerateNum) {
		this.audioAccelerateNum = audioAccelerateNum;
	}

	@Keep
	@CalledByNative
	public void setAudioDecelerateNum(long audioDecelerateNum) {
		this.audioDecelerateNum = audioDecelerateNum;
	}

	public long getDecodeOnlyFrames() {
		return decodeOnlyFrames;
	}

	@Keep
	@CalledByNative
	public void setDecodeOnlyFrames(long decodeOnlyFrames) {
		this.decodeOnlyFrames = decodeOnlyFrames;
	}

	@Keep
	@CalledByNative
	public void setTotalDecodeOnlyFrames(long totalDecodeOnlyFrames) {
		this.totalDecodeOnlyFrames = totalDecodeOnlyFrames;
	}

	/**
	 * Unlike the setters above, these two carry no annotations and have no matching getters.
	 */
	public void setBaseTimestamp(long baseTimestamp) {
		this.baseTimestamp = baseTimestamp;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}
}
