/*
 * Holds one snapshot of video jitter-buffer counters and recycles these objects through a small
 * static pool. A caller gets an instance from obtain, which reuses a pooled object or builds a new
 * one and then zeroes every field through reset. The caller fills the counters through the setters
 * and hands the object back with recycle. The pool and its lock are static and shared by all
 * threads. After recycle the caller must stop using the object, because the next obtain may return
 * it again and reset it.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class VideoJitterStats {

    /**
     * Holds at most two entries, because recycle only adds while the size is below two; the
     * SoftReference lets the garbage collector reclaim an idle pooled object, and obtain then sees
     * get() return null.
     */
    private static Queue<SoftReference<VideoJitterStats>> recycledPool = new ArrayDeque<>(2);
    /**
     * Guards every read and write of recycledPool in obtain and recycle, since callers on
     * different threads share the one static pool.
     */
    private static final Object POOL_LOCK = new Object();

    /**
     * 从对象池中取出一个对象，如果不存在则创建
     */
    @Keep
    public static VideoJitterStats obtain() {
        synchronized (POOL_LOCK) {
            VideoJitterStats state = null;
            // poll removes the head reference whether or not its object has been cleared, so a
            // cleared entry is dropped here and a fresh instance is created just below.
            if (recycledPool.size() > 0) {
                state = recycledPool.poll().get();
            }
            if (state == null) {
                state = new VideoJitterStats();
            }
            // reset runs on reused and new instances alike, so every returned object starts with
            // all counters at zero, whatever an earlier user left in it.
            state.reset();
            return state;
        }
    }

    /**
     * Private so that instances come only from obtain.
     */
    private VideoJitterStats() {

    }

    /**
     * 复位内存
     */
    private void reset() {
        // Any field added to this class must also be cleared here, otherwise a reused object from
        // obtain would still carry the previous user's value.
        this.inFrames = 0;
        this.outFrames = 0;
        this.inKeyFrames = 0;
        this.outKeyFrames = 0;
        this.inDropFrames = 0;
        this.outDropFrames = 0;
        this.outNullFrames = 0;
        this.inClearBufferCount = 0;
        this.invalidFrames = 0;
        this.hitNextFrameCount = 0;
        this.hitNextKeyFrameCount = 0;
        this.hitGroupNormalCount = 0;
        this.hitGroupLayer0Count = 0;
        this.hitGroupLayer1Count = 0;
        this.keyFrameCount = 0;
        this.requestKeyFrameCount = 0;
        this.minRecvInterval = 0;
        this.maxRecvInterval = 0;
        this.minDecodeInterval = 0;
        this.maxDecodeInterval = 0;
        this.recvPacketSize = 0;
        this.minFrameId = 0;
        this.maxFrameId = 0;
        this.sendPacketCount = 0;
        this.lostOrderFrameCount = 0;
        this.videoRenderDiffTimeOverLowLevelRation = 0;
        this.videoRenderDiffTimeOverHighLevelRation = 0;
        this.maxCacheTimeInBuffer = 0;
        this.videoStuckTimes = 0;
        // These three fields are declared further down but still belong to the pooled state, so
        // they are cleared with the rest.
        bufferedFrames = 0;
        averageDelay = 0;
        maxDelay = 0;
    }

    @Keep
    public void recycle() {
        synchronized (POOL_LOCK) {
            // With two entries already pooled, this instance is not kept and becomes ordinary
            // garbage once the caller drops it.
            if (recycledPool.size() < 2) {
                recycledPool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Each setter stores its value as given, with no checks. Only some fields have getters; the
     * rest are written but never read inside this class.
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
    private long hitGroupNormalCount;        //命中组帧
    private long hitGroupLayer0Count;        //命中组帧
    private long hitGroupLayer1Count;        //命中组帧
    private long keyFrameCount; //关键帧个数
    private long requestKeyFrameCount; //请求关键帧个数


    /**
     * The min and max bounds are stored independently, and nothing here checks that a minimum does
     * not exceed its maximum.
     */
    private long minRecvInterval;
    private long maxRecvInterval;
    private long minDecodeInterval; // 最小解码间隔
    private long maxDecodeInterval; // 最大解码间隔
    private long recvPacketSize;
    private long minFrameId;
    private long maxFrameId;
    private long sendPacketCount;
    private long lostOrderFrameCount;

    /**
     * Written through setters and read back through the matching getters, unlike most of the
     * counters above.
     */
    private long videoRenderDiffTimeOverLowLevelRation;
    private long videoRenderDiffTimeOverHighLevelRation;
    private long maxCacheTimeInBuffer;
    private long videoStuckTimes;

    @Keep
    public void setInFrames(long inFrames) {
        this.inFrames = inFrames;
    }

    @Keep
    public void setOutFrames(long outFrames) {
        this.outFrames = outFrames;
    }

    @Keep
    public void setInKeyFrames(long inKeyFrames) {
        this.inKeyFrames = inKeyFrames;
    }

    @Keep
    public void setOutKeyFrames(long outKeyFrames) {
        this.outKeyFrames = outKeyFrames;
    }

    @Keep
    public void setInDropFrames(long inDropFrames) {
        this.inDropFrames = inDropFrames;
    }

    @Keep
    public void setOutDropFrames(long outDropFrames) {
        this.outDropFrames = outDropFrames;
    }

    @Keep
    public void setOutNullFrames(long outNullFrames) {
        this.outNullFrames = outNullFrames;
    }

    @Keep
    public void setInClearBufferCount(long inClearBufferCount) {
        this.inClearBufferCount = inClearBufferCount;
    }

    @Keep
    public void setInvalidFrames(long invalidFrames) {
        this.invalidFrames = invalidFrames;
    }

    @Keep
    public void setHitNextFrameCount(long hitNextFrameCount) {
        this.hitNextFrameCount = hitNextFrameCount;
    }

    @Keep
    public void setHitNextKeyFrameCount(long hitNextKeyFrameCount) {
        this.hitNextKeyFrameCount = hitNextKeyFrameCount;
    }

    @Keep
    public void setHitGroupNormalCount(long hitGroupNormalCount) {
        this.hitGroupNormalCount = hitGroupNormalCount;
    }

    @Keep
    public void setHitGroupLayer0Count(long hitGroupLayer0Count) {
        this.hitGroupLayer0Count = hitGroupLayer0Count;
    }

    @Keep
    public void setHitGroupLayer1Count(long hitGroupLayer1Count) {
        this.hitGroupLayer1Count = hitGroupLayer1Count;
    }

    @Keep
    public void setKeyFrameCount(long keyFrameCount) {
        this.keyFrameCount = keyFrameCount;
    }

    @Keep
    public void setRequestKeyFrameCount(long requestKeyFrameCount) {
        this.requestKeyFrameCount = requestKeyFrameCount;
    }

    @Keep
    public void setMinRecvInterval(long minRecvInterval) {
        this.minRecvInterval = minRecvInterval;
    }

    @Keep
    public void setMaxRecvInterval(long maxRecvInterval) {
        this.maxRecvInterval = maxRecvInterval;
    }

    @Keep
    public void setMinDecodeInterval(long minDecodeInterval) {
        this.minDecodeInterval = minDecodeInterval;
    }

    public long getMaxDecodeInterval() {
        return maxDecodeInterval;
    }

    @Keep
    public void setMaxDecodeInterval(long maxDecodeInterval) {
        this.maxDecodeInterval = maxDecodeInterval;
    }

    @Keep
    public void setRecvPacketSize(long recvPacketSize) {
        this.recvPacketSize = recvPacketSize;
    }

    @Keep
    public void setMinFrameId(long minFrameId) {
        this.minFrameId = minFrameId;
    }

    @Keep
    public void setMaxFrameId(long maxFrameId) {
        this.maxFrameId = maxFrameId;
    }

    @Keep
    public void setSendPacketCount(long sendPacketCount) {
        this.sendPacketCount = sendPacketCount;
    }

    @Keep
    public void setLostOrderFrameCount(long lostOrderFrameCount) {
        this.lostOrderFrameCount = lostOrderFrameCount;
    }

    public long getVideoRenderDiffTimeOverLowLevelRation() {
        return videoRenderDiffTimeOverLowLevelRation;
    }

    @Keep
    public void setVideoRenderDiffTimeOverLowLevelRation(long videoRenderDiffTimeOverLowLevelRation) {
        this.videoRenderDiffTimeOverLowLevelRation = videoRenderDiffTimeOverLowLevelRation;
    }

    public long getVideoRenderDiffTimeOverHighLevelRation() {
        return videoRenderDiffTimeOverHighLevelRation;
    }

    @Keep
    public void setVideoRenderDiffTimeOverHighLevelRation(long videoRenderDiffTimeOverHighLevelRation) {
        this.videoRenderDiffTimeOverHighLevelRation = videoRenderDiffTimeOverHighLevelRation;
    }

    @Keep
    public void setMaxCacheTimeInBuffer(long maxCacheTimeInBuffer) {
        this.maxCacheTimeInBuffer = maxCacheTimeInBuffer;
    }

    public long getVideoStuckTimes() {
        return videoStuckTimes;
    }

    @Keep
    public void setVideoStuckTimes(long videoStuckTimes) {
        this.videoStuckTimes = videoStuckTimes;
    }

    /**
     * Declared apart from the other counters but still zeroed in reset.
     */
    private long bufferedFrames;

    public long getBufferedFrames() {
        return bufferedFrames;
    }

    @Keep
    public void setBufferedFrames(long bufferedFrames) {
        this.bufferedFrames = bufferedFrames;
    }

    private long averageDelay;

    public long getAverageDelay() {
        return averageDelay;
    }

    @Keep
    public void setAverageDelay(long averageDelay) {
        this.averageDelay = averageDelay;
    }

    private long maxDelay;

    public long getMaxDelay() {
        return maxDelay;
    }

    @Keep
    public void setMaxDelay(long maxDelay) {
        this.maxDelay = maxDelay;
    }

    /**
     * Frames dropped on the way into the buffer and on the way out.
     */
    public long getDroppedFrames() {
        // Sums the two drop counters, so inDropFrames 3 and outDropFrames 5 give 8. Both values
        // are zero after obtain until their setters are called.
        return inDropFrames + outDropFrames;
    }
}
