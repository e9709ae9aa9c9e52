/*
 * Records twenty-nine long counters for received video, covering frame counts, key and dropped
 * frames, receive and decode interval bounds, frame id bounds and related values, which are
 * written through setters and only partly readable through getters. Instances come from a two-slot
 * soft-reference pool under a private lock: obtain gives a zeroed instance, the setters fill it,
 * and recycle returns it for reuse.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class VideoJitterStats {
    /**
     * Capped at two by recycle; the deque's argument is only an initial capacity.
     */
    private static Queue<SoftReference<VideoJitterStats>> pool = new ArrayDeque<>(2);

    /**
     * Guards only the pool; the counter fields are written without locking.
     */
    private static final Object lock = new Object();

    @Keep
    @CalledByNative
    public static VideoJitterStats obtain() {
        // Shares this lock with recycle so checking the size and then polling or adding happen
        // together.
        synchronized (lock) {
            VideoJitterStats stats = null;
            // The size is checked under the lock, so poll returns a reference here, but its
            // referent may have been cleared by the collector, giving null.
            if (pool.size() > 0) {
                stats = pool.poll().get();
            }
            if (stats == null) {
                stats = new VideoJitterStats();
            }
            // Clears values left from the previous use; a new instance is already all zero, so
            // this matters only for pooled ones.
            stats.reset();
            return stats;
        }
    }

    /**
     * Private so callers have to go through obtain.
     */
    private VideoJitterStats() {
    }

    /**
     * Assigns zero to each of the twenty-nine fields; a field added later must also be added here,
     * or pooled instances will carry its old value into the next use.
     */
    private void reset() {
        inFrames = 0;
        outFrames = 0;
        inKeyFrames = 0;
        outKeyFrames = 0;
        inDropFrames = 0;
        outDropFrames = 0;
        outNullFrames = 0;
        inClearBufferCount = 0;
        invalidFrames = 0;
        hitNextFrameCount = 0;
        hitNextKeyFrameCount = 0;
        hitGroupNormalCount = 0;
        hitGroupLayer0Count = 0;
        hitGroupLayer1Count = 0;
        keyFrameCount = 0;
        requestKeyFrameCount = 0;
        minRecvInterval = 0;
        maxRecvInterval = 0;
        minDecodeInterval = 0;
        maxDecodeInterval = 0;
        recvPacketSize = 0;
        minFrameId = 0;
        maxFrameId = 0;
        sendPacketCount = 0;
        lostOrderFrameCount = 0;
        videoRenderDiffTimeOverLowLevelRation = 0;
        videoRenderDiffTimeOverHighLevelRation = 0;
        maxCacheTimeInBuffer = 0;
        videoStuckTimes = 0;
    }

    @Keep
    @CalledByNative
    public void recycle() {
        synchronized (lock) {
            // Recycling more than two instances drops the extra ones; after recycle a caller must
            // not keep using the object, since obtain may hand it out again zeroed.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    @Keep
    @CalledByNative
    public void setInFrames(long inFrames) {
        // Setters store values as given, including negative ones, and each may be called any
        // number of times before recycle, with the last call winning.
        this.inFrames = inFrames;
    }

    @Keep
    @CalledByNative
    public void setOutFrames(long outFrames) {
        this.outFrames = outFrames;
    }

    @Keep
    @CalledByNative
    public void setInKeyFrames(long inKeyFrames) {
        this.inKeyFrames = inKeyFrames;
    }

    @Keep
    @CalledByNative
    public void setOutKeyFrames(long outKeyFrames) {
        this.outKeyFrames = outKeyFrames;
    }

    @Keep
    @CalledByNative
    public void setInDropFrames(long inDropFrames) {
        this.inDropFrames = inDropFrames;
    }

    @Keep
    @CalledByNative
    public void setOutDropFrames(long outDropFrames) {
        this.outDropFrames = outDropFrames;
    }

    @Keep
    @CalledByNative
    public void setOutNullFrames(long outNullFrames) {
        this.outNullFrames = outNullFrames;
    }

    @Keep
    @CalledByNative
    public void setInClearBufferCount(long inClearBufferCount) {
        this.inClearBufferCount = inClearBufferCount;
    }

    @Keep
    @CalledByNative
    public void setInvalidFrames(long invalidFrames) {
        this.invalidFrames = invalidFrames;
    }

    @Keep
    @CalledByNative
    public void setHitNextFrameCount(long hitNextFrameCount) {
        this.hitNextFrameCount = hitNextFrameCount;
    }

    @Keep
    @CalledByNative
    public void setHitNextKeyFrameCount(long hitNextKeyFrameCount) {
        this.hitNextKeyFrameCount = hitNextKeyFrameCount;
    }

    @Keep
    @CalledByNative
    public void setHitGroupNormalCount(long hitGroupNormalCount) {
        this.hitGroupNormalCount = hitGroupNormalCount;
    }

    @Keep
    @CalledByNative
    public void setHitGroupLayer0Count(long hitGroupLayer0Count) {
        this.hitGroupLayer0Count = hitGroupLayer0Count;
    }

    @Keep
    @CalledByNative
    public void setHitGroupLayer1Count(long hitGroupLayer1Count) {
        this.hitGroupLayer1Count = hitGroupLayer1Count;
    }

    @Keep
    @CalledByNative
    public void setKeyFrameCount(long keyFrameCount) {
        this.keyFrameCount = keyFrameCount;
    }

    @Keep
    @CalledByNative
    public void setRequestKeyFrameCount(long requestKeyFrameCount) {
        this.requestKeyFrameCount = requestKeyFrameCount;
    }

    /**
     * Minimum and maximum are separate fields with no check between them, so a maximum below its
     * minimum is kept as written.
     */
    @Keep
    @CalledByNative
    public void setMinRecvInterval(long minRecvInterval) {
        this.minRecvInterval = minRecvInterval;
    }

    @Keep
    @CalledByNative
    public void setMaxRecvInterval(long maxRecvInterval) {
        this.maxRecvInterval = maxRecvInterval;
    }

    @Keep
    @CalledByNative
    public void setMinDecodeInterval(long minDecodeInterval) {
        this.minDecodeInterval = minDecodeInterval;
    }

    /**
     * The getters return the stored value, which is 0 right after obtain until the matching setter
     * runs.
     */
    public long getMaxDecodeInterval() {
        return this.maxDecodeInterval;
    }

    @Keep
    @CalledByNative
    public void setMaxDecodeInterval(long maxDecodeInterval) {
        this.maxDecodeInterval = maxDecodeInterval;
    }

    @Keep
    @CalledByNative
    public void setRecvPacketSize(long recvPacketSize) {
        this.recvPacketSize = recvPacketSize;
    }

    @Keep
    @CalledByNative
    public void setMinFrameId(long minFrameId) {
        this.minFrameId = minFrameId;
    }

    @Keep
    @CalledByNative
    public void setMaxFrameId(long maxFrameId) {
        this.maxFrameId = maxFrameId;
    }

    @Keep
    @CalledByNative
    public void setSendPacketCount(long sendPacketCount) {
        this.sendPacketCount = sendPacketCount;
    }

    @Keep
    @CalledByNative
    public void setLostOrderFrameCount(long lostOrderFrameCount) {
        this.lostOrderFrameCount = lostOrderFrameCount;
    }

    public long getVideoRenderDiffTimeOverLowLevelRation() {
        return videoRenderDiffTimeOverLowLevelRation;
    }

    @Keep
    @CalledByNative
    public void setVideoRenderDiffTimeOverLowLevelRation(long videoRenderDiffTimeOverLowLevelRation) {
        this.videoRenderDiffTimeOverLowLevelRation = videoRenderDiffTimeOverLowLevelRation;
    }

    public long getVideoRenderDiffTimeOverHighLevelRation() {
        return videoRenderDiffTimeOverHighLevelRation;
    }

    @Keep
    @CalledByNative
    public void setVideoRenderDiffTimeOverHighLevelRation(long videoRenderDiffTimeOverHighLevelRation) {
        this.videoRenderDiffTimeOverHighLevelRation = videoRenderDiffTimeOverHighLevelRation;
    }

    @Keep
    @CalledByNative
    public void setMaxCacheTimeInBuffer(long maxCacheTimeInBuffer) {
        this.maxCacheTimeInBuffer = maxCacheTimeInBuffer;
    }

    public long getVideoStuckTimes() {
        return videoStuckTimes;
    }

    @Keep
    @CalledByNative
    public void setVideoStuckTimes(long videoStuckTimes) {
        this.videoStuckTimes = videoStuckTimes;
    }

    /**
     * Fields are declared after the methods, and their default zero values match what reset
     * assigns.
     */
    private long inFrames;
    private long outFrames;
    private long inKeyFrames;
    private long outKeyFrames;
    private long inDropFrames;
    private long outDropFrames;
    private long outNullFrames;
    private long inClearBufferCount;
    private long invalidFrames;
    private long hitNextFrameCount;
    private long hitNextKeyFrameCount;
    private long hitGroupNormalCount;
    private long hitGroupLayer0Count;
    private long hitGroupLayer1Count;
    private long keyFrameCount;
    private long requestKeyFrameCount;
    private long minRecvInterval;
    private long maxRecvInterval;
    private long minDecodeInterval;
    private long maxDecodeInterval;
    private long recvPacketSize;
    private long minFrameId;
    private long maxFrameId;
    private long sendPacketCount;
    private long lostOrderFrameCount;
    private long videoRenderDiffTimeOverLowLevelRation;
    private long videoRenderDiffTimeOverHighLevelRation;
    private long maxCacheTimeInBuffer;
    private long videoStuckTimes;
}
