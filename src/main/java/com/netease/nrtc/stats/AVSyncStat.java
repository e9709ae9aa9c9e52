/*
 * Holds one snapshot of audio/video synchronisation figures as long fields and reuses instances
 * through a small static pool of soft references. Callers take an instance from obtain(), which
 * always returns it with every field zeroed. They fill it through the setters, read it through the
 * getters or copy it into another instance with copyFrom, and give it back with recycle(). The
 * pool and its lock are static, so all threads share them, while the fields of an instance have no
 * locking of their own.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public class AVSyncStat {
    /**
     * Holds at most two recycled instances, oldest first. Soft references let the garbage
     * collector reclaim a pooled instance under memory pressure, and a reclaimed slot then yields
     * null.
     */
    private static Queue<SoftReference<AVSyncStat>> pool =
            new ArrayDeque<SoftReference<AVSyncStat>>(2);

    /**
     * Guards every read and write of pool, since obtain and recycle may run on different threads.
     */
    private static final Object poolLock = new Object();

    @Keep
    public static AVSyncStat obtain() {
        synchronized (poolLock) {
            AVSyncStat avSyncStat = null;
            // The size check keeps poll() from returning null on an empty queue. A non-empty pool
            // can still return a cleared reference, so get() may give null.
            if (pool.size() > 0) {
                avSyncStat = pool.poll().get();
            }
            // Covers both an empty pool and a soft reference the collector has already cleared; in
            // either case a new instance is built.
            if (avSyncStat == null) {
                avSyncStat = new AVSyncStat();
            }
            // Reset runs on reused and new instances alike, so a caller never sees values left by
            // the previous holder.
            avSyncStat.reset();
            return avSyncStat;
        }
    }

    /**
     * Offers this instance back to the pool, and drops it when two entries are already queued.
     * Example: recycling A, B, then C leaves A and B queued and C outside the pool, and the next
     * obtain() returns A. The caller must stop using the instance after this call, because a later
     * obtain() may hand it to someone else and zero it.
     */
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<AVSyncStat>(this));
            }
        }
    }

    /**
     * Private, so instances come only from obtain().
     */
    private AVSyncStat() {

    }
    /**
     * Zeroes all fifteen fields, syncOffset and syncDrift included.
     */
    private void reset() {
        syncOffset = 0;
        syncDrift = 0;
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
     * Copies thirteen fields from otherStat into this instance; syncOffset and syncDrift are not
     * copied and keep this instance's current values. A null otherStat throws NullPointerException
     * at the first read, before anything has changed.
     */
    public void copyFrom(AVSyncStat otherStat) {
        maxVideoAudioTimestampDiff = otherStat.maxVideoAudioTimestampDiff;
        maxAudioVideoTimestampDiff = otherStat.maxAudioVideoTimestampDiff;
        audioJitterbufferExtraDelay = otherStat.audioJitterbufferExtraDelay;
        videoAccelerateFastNum = otherStat.videoAccelerateFastNum;
        videoAccelerateMediumNum = otherStat.videoAccelerateMediumNum;
        videoAccelerateSlowNum = otherStat.videoAccelerateSlowNum;
        videoDecelerateFastNum = otherStat.videoDecelerateFastNum;
        videoDecelerateMediumNum = otherStat.videoDecelerateMediumNum;
        videoDecelerateSlowNum = otherStat.videoDecelerateSlowNum;
        audioAccelerateNum = otherStat.audioAccelerateNum;
        audioDecelerateNum = otherStat.audioDecelerateNum;
        decodeOnlyFrames = otherStat.decodeOnlyFrames;
        totalDecodeOnlyFrames = otherStat.totalDecodeOnlyFrames;
    }

    private long syncOffset;
    private long syncDrift;
    private long maxVideoAudioTimestampDiff;
    private long maxAudioVideoTimestampDiff;
    private long audioJitterbufferExtraDelay;
    private long videoAccelerateFastNum;
    private long videoAccelerateMediumNum;
    private long videoAccelerateSlowNum;
    private long videoDecelerateFastNum;
    private long videoDecelerateMediumNum;
    private long videoDecelerateSlowNum;
    private long audioAccelerateNum;
    private long audioDecelerateNum;
    private long decodeOnlyFrames;
    private long totalDecodeOnlyFrames;

    public long getMaxVideoAudioTimestampDiff() {
        return maxVideoAudioTimestampDiff;
    }

    @Keep
    public void setMaxVideoAudioTimestampDiff(long maxVideoAudioTimestampDiff) {
        this.maxVideoAudioTimestampDiff = maxVideoAudioTimestampDiff;
    }

    public long getMaxAudioVideoTimestampDiff() {
        return maxAudioVideoTimestampDiff;
    }

    @Keep
    public void setMaxAudioVideoTimestampDiff(long maxAudioVideoTimestampDiff) {
        this.maxAudioVideoTimestampDiff = maxAudioVideoTimestampDiff;
    }

    public long getAudioJitterbufferExtraDelay() {
        return audioJitterbufferExtraDelay;
    }

    @Keep
    public void setAudioJitterbufferExtraDelay(long audioJitterbufferExtraDelay) {
        this.audioJitterbufferExtraDelay = audioJitterbufferExtraDelay;
    }

    public long getVideoAccelerateFastNum() {
        return videoAccelerateFastNum;
    }

    @Keep
    public void setVideoAccelerateFastNum(long videoAccelerateFastNum) {
        this.videoAccelerateFastNum = videoAccelerateFastNum;
    }

    public long getVideoAccelerateMediumNum() {
        return videoAccelerateMediumNum;
    }

    @Keep
    public void setVideoAccelerateMediumNum(long videoAccelerateMediumNum) {
        this.videoAccelerateMediumNum = videoAccelerateMediumNum;
    }

    public long getVideoAccelerateSlowNum() {
        return videoAccelerateSlowNum;
    }

    @Keep
    public void setVideoAccelerateSlowNum(long videoAccelerateSlowNum) {
        this.videoAccelerateSlowNum = videoAccelerateSlowNum;
    }

    public long getVideoDecelerateFastNum() {
        return videoDecelerateFastNum;
    }

    @Keep
    public void setVideoDecelerateFastNum(long videoDecelerateFastNum) {
        this.videoDecelerateFastNum = videoDecelerateFastNum;
    }

    public long getVideoDecelerateMediumNum() {
        return videoDecelerateMediumNum;
    }

    @Keep
    public void setVideoDecelerateMediumNum(long videoDecelerateMediumNum) {
        this.videoDecelerateMediumNum = videoDecelerateMediumNum;
    }

    public long getVideoDecelerateSlowNum() {
        return videoDecelerateSlowNum;
    }

    @Keep
    public void setVideoDecelerateSlowNum(long videoDecelerateSlowNum) {
        this.videoDecelerateSlowNum = videoDecelerateSlowNum;
    }

    public long getAudioAccelerateNum() {
        return audioAccelerateNum;
    }

    @Keep
    public void setAudioAccelerateNum(long audioAccelerateNum) {
        this.audioAccelerateNum = audioAccelerateNum;
    }

    public long getAudioDecelerateNum() {
        return audioDecelerateNum;
    }

    @Keep
    public void setAudioDecelerateNum(long audioDecelerateNum) {
        this.audioDecelerateNum = audioDecelerateNum;
    }

    public long getDecodeOnlyFrames() {
        return decodeOnlyFrames;
    }

    @Keep
    public void setDecodeOnlyFrames(long decodeOnlyFrames) {
        this.decodeOnlyFrames = decodeOnlyFrames;
    }

    @Keep
    public void setTotalDecodeOnlyFrames(long totalDecodeOnlyFrames) {
        this.totalDecodeOnlyFrames = totalDecodeOnlyFrames;
    }

    public void setSyncOffset(long syncOffset) {
        this.syncOffset = syncOffset;
    }

    public void setSyncDrift(long syncDrift) {
        this.syncDrift = syncDrift;
    }
}
