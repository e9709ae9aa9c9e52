/*
 * Holds one snapshot of receive-side statistics as plain fields, filled through setters and read
 * through getters. Instances are handed out only by obtain(), which reuses a spare from a small
 * static pool or builds a new one, and zeroes it with reset() before returning it. recycle() puts
 * an instance back into that pool. The expected order is obtain, set, read, then recycle, and the
 * object must not be touched after recycle. The pool is static state shared by all threads and is
 * guarded by POOL_LOCK.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * 远端接受状态
 *
 */
@Keep
public final class RemoteClientStats {

    /**
     * Same pooling scheme as NetStatInfo: at most two spare instances, held through soft
     * references and guarded by POOL_LOCK.
     */
    private static Queue<SoftReference<RemoteClientStats>> recycledPool = new ArrayDeque<>(2);
    /**
     * Shared by obtain() and recycle(). Every poll and add on the pool happens under this lock,
     * because ArrayDeque is not thread-safe.
     */
    private static final Object POOL_LOCK = new Object();

    /**
     * 从对象池中取出一个对象，如果不存在则创建
     */
    @Keep
    public static RemoteClientStats obtain() {
        synchronized (POOL_LOCK) {
            RemoteClientStats state = null;
            // The size check comes first because poll() on an empty deque returns null, and
            // calling get() on that would throw a NullPointerException.
            if (recycledPool.size() > 0) {
                // get() returns null when the soft reference was cleared, and the null check below
                // then creates a new instance.
                state = recycledPool.poll().get();
            }
            // Two cases reach this line with null: an empty pool, or a polled entry whose referent
            // was cleared. Example: the pool holds one cleared reference, so poll removes it, get
            // returns null and a new instance is built. The pool is then left with size 0.
            if (state == null) {
                state = new RemoteClientStats();
            }
            // Runs for both pooled and new instances, so every caller starts from zeroed values.
            state.reset();
            return state;
        }
    }

    /**
     * Private, so callers can only get instances through obtain(). Field initializers run here,
     * and obtain() then zeroes them once more through reset().
     */
    private RemoteClientStats() {

    }

    /**
     * 复位内存
     */
    private void reset() {
        // Writes zero back to every field, so a reused instance carries no values from its
        // previous user. It does not restore the array length. If a caller set a reorder array of
        // length 5, the reused instance keeps that length-5 array with all elements zeroed.
        audioRcvBytes = 0;
        videoRcvBytes = 0;
        videoFrameRecoverRatio = 0;
        videoRedundancyRate = 0;
        videoLossRate = 0;
        audioLossRate = 0;
        // Fills whatever array networkReorderDistribution currently points to. That may be an
        // array the caller passed to setNetworkReorderDistribution, so the caller's array is
        // zeroed as well, and it must be non-null.
        Arrays.fill(networkReorderDistribution, 0);
        videoRetransmitFailedCount = 0;
        videoArqDelay = 0;
        audioRetransmitFailedCount = 0;
        audioArqDelay = 0;
        videoJitterBufferTime = 0;
        videoMakeFrameTime = 0;
        disOrderScale = 0;
        disOrderCount = 0;
        audioRxBitrate = 0;
        videoRxBitrate = 0;
        rtt = 0;
        rttVariance = 0;
        audioJitter = 0;
        videoJitter = 0;
        audioRxPackets = 0;
        videoRxPackets = 0;
        audioFecRecovered = 0;
        videoFecRecovered = 0;
    }

    /**
     * Soft references let the garbage collector reclaim spare instances under memory pressure.
     * obtain() then just builds a new one.
     */
    @Keep
    public void recycle() {
        synchronized (POOL_LOCK) {
            // Keeps at most two instances. The object must not be used after this call, because
            // the next obtain() may reset it and hand it out again.
            if (recycledPool.size() < 2) {
                // Example: with two entries already pooled, a third recycle sees size 2, skips the
                // add, and leaves that instance to the garbage collector.
                recycledPool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Any field added to this class must also be cleared in reset(). Otherwise an instance taken
     * from the pool would report the previous user's value.
     */
    private long audioRcvBytes = 0;
    private long videoRcvBytes = 0;
    private int videoFrameRecoverRatio = 0;
    private long videoRedundancyRate = 0;
    private int videoLossRate = 0;
    private int audioLossRate = 0;
    /**
     * Default length is 3, but the setter can replace it with an array of any length.
     */
    private int[] networkReorderDistribution = new int[3];
    /**
     * The retransmit-failure counts and ARQ delays are stored as given, with no range check. Any
     * clamping or validation is up to the code that calls the setters.
     */
    private int videoRetransmitFailedCount = 0;
    private int videoArqDelay = 0;
    private int audioRetransmitFailedCount = 0;
    private int audioArqDelay = 0;

    private int videoJitterBufferTime = 0;
    private int videoMakeFrameTime = 0;

    private int disOrderScale = 0;
    private int disOrderCount = 0;

    /**
     * Getters and setters are plain field accesses with no locking. POOL_LOCK guards only the
     * pool, not these fields.
     */
    public long getAudioRcvBytes() {
        return audioRcvBytes;
    }

    @Keep
    public void setAudioRcvBytes(long audioRcvBytes) {
        this.audioRcvBytes = audioRcvBytes;
    }

    public long getVideoRcvBytes() {
        return videoRcvBytes;
    }

    @Keep
    public void setVideoRcvBytes(long videoRcvBytes) {
        this.videoRcvBytes = videoRcvBytes;
    }

    public int getVideoFrameRecoverRatio() {
        return videoFrameRecoverRatio;
    }

    @Keep
    public void setVideoFrameRecoverRatio(int videoFrameRecoverRatio) {
        this.videoFrameRecoverRatio = videoFrameRecoverRatio;
    }

    /**
     * This rate is a long, while the loss rates and the recover ratio are ints. Values are stored
     * unchanged, so no conversion happens between them.
     */
    public long getVideoRedundancyRate() {
        return videoRedundancyRate;
    }

    @Keep
    public void setVideoRedundancyRate(long videoRedundancyRate) {
        this.videoRedundancyRate = videoRedundancyRate;
    }

    public int getVideoLossRate() {
        return videoLossRate;
    }

    @Keep
    public void setVideoLossRate(int videoLossRate) {
        this.videoLossRate = videoLossRate;
    }

    public int getAudioLossRate() {
        return audioLossRate;
    }

    @Keep
    public void setAudioLossRate(int audioLossRate) {
        this.audioLossRate = audioLossRate;
    }

    @Keep
    public int[] getNetworkReorderDistribution() {
        // Returns the internal array itself. Writes through it change this object, and a later
        // reset() after reuse zeroes it.
        return networkReorderDistribution;
    }

    @Keep
    public void setNetworkReorderDistribution(int[] networkReorderDistribution) {
        // Stores the reference without copying, so this object and the caller share one array.
        this.networkReorderDistribution = networkReorderDistribution;
    }

    /**
     * A getter returns whatever the last setter stored, or zero when no setter has run since
     * obtain().
     */
    public int getVideoRetransmitFailedCount() {
        return videoRetransmitFailedCount;
    }

    @Keep
    public void setVideoRetransmitFailedCount(int videoRetransmitFailedCount) {
        this.videoRetransmitFailedCount = videoRetransmitFailedCount;
    }

    public int getVideoArqDelay() {
        return videoArqDelay;
    }

    @Keep
    public void setVideoArqDelay(int videoArqDelay) {
        this.videoArqDelay = videoArqDelay;
    }

    public int getAudioRetransmitFailedCount() {
        return audioRetransmitFailedCount;
    }

    @Keep
    public void setAudioRetransmitFailedCount(int audioRetransmitFailedCount) {
        this.audioRetransmitFailedCount = audioRetransmitFailedCount;
    }

    public int getAudioArqDelay() {
        return audioArqDelay;
    }

    @Keep
    public void setAudioArqDelay(int audioArqDelay) {
        this.audioArqDelay = audioArqDelay;
    }

    public int getVideoJitterBufferTime() {
        return videoJitterBufferTime;
    }

    @Keep
    public void setVideoJitterBufferTime(int videoJitterBufferTime) {
        this.videoJitterBufferTime = videoJitterBufferTime;
    }

    public int getVideoMakeFrameTime() {
        return videoMakeFrameTime;
    }

    @Keep
    public void setVideoMakeFrameTime(int videoMakeFrameTime) {
        this.videoMakeFrameTime = videoMakeFrameTime;
    }

    /**
     * disOrderScale and disOrderCount are independent fields. Setting one does not change or check
     * the other.
     */
    public int getDisOrderScale() {
        return disOrderScale;
    }

    @Keep
    public void setDisOrderScale(int disOrderScale) {
        this.disOrderScale = disOrderScale;
    }

    public int getDisOrderCount() {
        return disOrderCount;
    }

    @Keep
    public void setDisOrderCount(int disOrderCount) {
        this.disOrderCount = disOrderCount;
    }

    /**
     * This field and those declared after it have no initializer and start at Java's default of
     * zero. reset() still clears them explicitly for reused instances.
     */
    private int audioRxBitrate;

    public int getAudioRxBitrate() {
        return audioRxBitrate;
    }

    @Keep
    public void setAudioRxBitrate(int audioRxBitrate) {
        this.audioRxBitrate = audioRxBitrate;
    }

    private int videoRxBitrate;

    public int getVideoRxBitrate() {
        return videoRxBitrate;
    }

    @Keep
    public void setVideoRxBitrate(int videoRxBitrate) {
        this.videoRxBitrate = videoRxBitrate;
    }

    private int rtt;

    public int getRtt() {
        return rtt;
    }

    @Keep
    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    /**
     * rttVariance is a long while rtt is an int. Each is set separately and nothing derives one
     * from the other.
     */
    private long rttVariance;

    public long getRttVariance() {
        return rttVariance;
    }

    @Keep
    public void setRttVariance(long rttVariance) {
        this.rttVariance = rttVariance;
    }

    private int audioJitter;

    public int getAudioJitter() {
        return audioJitter;
    }

    @Keep
    public void setAudioJitter(int audioJitter) {
        this.audioJitter = audioJitter;
    }

    private int videoJitter;

    public int getVideoJitter() {
        return videoJitter;
    }

    @Keep
    public void setVideoJitter(int videoJitter) {
        this.videoJitter = videoJitter;
    }

    private int audioRxPackets;

    public int getAudioRxPackets() {
        return audioRxPackets;
    }

    @Keep
    public void setAudioRxPackets(int audioRxPackets) {
        this.audioRxPackets = audioRxPackets;
    }

    private int videoRxPackets;

    public int getVideoRxPackets() {
        return videoRxPackets;
    }

    @Keep
    public void setVideoRxPackets(int videoRxPackets) {
        this.videoRxPackets = videoRxPackets;
    }

    private int audioFecRecovered;

    public int getAudioFecRecovered() {
        return audioFecRecovered;
    }

    @Keep
    public void setAudioFecRecovered(int audioFecRecovered) {
        this.audioFecRecovered = audioFecRecovered;
    }

    /**
     * This is the last field cleared in reset(). Keep the field list and reset() in step when
     * editing either one.
     */
    private int videoFecRecovered;

    public int getVideoFecRecovered() {
        return videoFecRecovered;
    }

    @Keep
    public void setVideoFecRecovered(int videoFecRecovered) {
        this.videoFecRecovered = videoFecRecovered;
    }
}
