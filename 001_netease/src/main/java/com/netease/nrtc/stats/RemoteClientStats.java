/*
 * Holds receive-side figures for a remote peer: byte counts, loss and recovery rates, retransmit
 * counts and delays, timing values and a three-element int array. Instances cycle through a
 * two-slot soft-reference pool under a private lock: obtain returns a zeroed instance, the setters
 * fill it, and recycle offers it back for reuse.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

@Keep
public final class RemoteClientStats {

    /**
     * Bounded at two entries by the check in recycle; the constructor argument only sizes the
     * deque initially.
     */
    static private Queue<SoftReference<RemoteClientStats>> pool = new ArrayDeque<>(2);

    static private final Object lock = new Object();

    @Keep
    @CalledByNative
    static public RemoteClientStats obtain() {
        synchronized (lock) {
            RemoteClientStats stats = null;
            // A reference whose referent the collector has cleared returns null from get, and a
            // new instance is built instead.
            if (pool.size() > 0) {
                stats = pool.poll().get();
            }
            if (stats == null) {
                stats = new RemoteClientStats();
            }
            // Zeroing happens on hand-out, so recycled instances keep their old values while they
            // sit in the pool.
            stats.reset();
            return stats;
        }
    }

    /**
     * Private so every instance comes from obtain and is zeroed by reset before use.
     */
    private RemoteClientStats() {
    }

    private void reset() {
        audioRcvBytes = 0;
        videoRcvBytes = 0;
        videoFrameRecoverRatio = 0;
        videoRedundancyRate = 0;
        videoRemainLossRate = 0;
        audioRemainLossRate = 0;
        videoLossRate = 0;
        audioLossRate = 0;
        // Fills whichever array the field holds at this point, in place and keeping its length, so
        // an array handed in through setNetworkReorderDistribution is zeroed for its owner too; if
        // null had been stored there, this line would throw NullPointerException on the next
        // obtain of that instance.
        Arrays.fill(networkReorderDistribution, 0);
        videoRetransmitFailedCount = 0;
        videoArqDelay = 0;
        audioRetransmitFailedCount = 0;
        audioArqDelay = 0;
        videoJitterBufferTime = 0;
        videoMakeFrameTime = 0;
        disOrderScale = 0;
        disOrderCount = 0;
    }

    @Keep
    @CalledByNative
    public void recycle() {
        synchronized (lock) {
            // Only two instances are pooled; a caller must stop using an instance after recycle,
            // because the next obtain may return it.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    private long audioRcvBytes;
    private long videoRcvBytes;
    private int videoFrameRecoverRatio;
    /**
     * Declared long, unlike the other rate fields in this class, which are int.
     */
    private long videoRedundancyRate;
    private int videoRemainLossRate;
    private int audioRemainLossRate;
    private int videoLossRate;
    private int audioLossRate;
    /**
     * Starts with three zeros, but the length is not enforced, since the setter can replace the
     * array with one of any length.
     */
    private int[] networkReorderDistribution = new int[3];
    private int videoRetransmitFailedCount;
    private int videoArqDelay;
    private int audioRetransmitFailedCount;
    private int audioArqDelay;
    private int videoJitterBufferTime;
    private int videoMakeFrameTime;
    private int disOrderScale;
    private int disOrderCount;

    public long getAudioRcvBytes() {
        return audioRcvBytes;
    }

    @Keep
    @CalledByNative
    public void setAudioRcvBytes(long audioRcvBytes) {
        this.audioRcvBytes = audioRcvBytes;
    }

    public long getVideoRcvBytes() {
        return videoRcvBytes;
    }

    @Keep
    @CalledByNative
    public void setVideoRcvBytes(long videoRcvBytes) {
        this.videoRcvBytes = videoRcvBytes;
    }

    public int getVideoFrameRecoverRatio() {
        return videoFrameRecoverRatio;
    }

    @Keep
    @CalledByNative
    public void setVideoFrameRecoverRatio(int videoFrameRecoverRatio) {
        this.videoFrameRecoverRatio = videoFrameRecoverRatio;
    }

    public long getVideoRedundancyRate() {
        return videoRedundancyRate;
    }

    @Keep
    @CalledByNative
    public void setVideoRedundancyRate(long videoRedundancyRate) {
        this.videoRedundancyRate = videoRedundancyRate;
    }

    public int getAudioRemainLossRate() {
        return audioRemainLossRate;
    }

    @Keep
    @CalledByNative
    public void setAudioRemainLossRate(int audioRemainLossRate) {
        this.audioRemainLossRate = audioRemainLossRate;
    }

    public int getVideoRemainLossRate() {
        return videoRemainLossRate;
    }

    @Keep
    @CalledByNative
    public void setVideoRemainLossRate(int videoRemainLossRate) {
        this.videoRemainLossRate = videoRemainLossRate;
    }

    public int getVideoLossRate() {
        return videoLossRate;
    }

    @Keep
    @CalledByNative
    public void setVideoLossRate(int videoLossRate) {
        this.videoLossRate = videoLossRate;
    }

    public int getAudioLossRate() {
        return audioLossRate;
    }

    @Keep
    @CalledByNative
    public void setAudioLossRate(int audioLossRate) {
        this.audioLossRate = audioLossRate;
    }

    @Keep
    @CalledByNative
    public int[] getNetworkReorderDistribution() {
        return networkReorderDistribution;
    }

    @Keep
    @CalledByNative
    public void setNetworkReorderDistribution(int[] networkReorderDistribution) {
        // Stores the caller's array by reference without a copy or length check, so later edits by
        // either side are shared.
        this.networkReorderDistribution = networkReorderDistribution;
    }

    @Keep
    @CalledByNative
    public void setVideoRetransmitFailedCount(int videoRetransmitFailedCount) {
        this.videoRetransmitFailedCount = videoRetransmitFailedCount;
    }

    @Keep
    @CalledByNative
    public void setVideoArqDelay(int videoArqDelay) {
        this.videoArqDelay = videoArqDelay;
    }

    @Keep
    @CalledByNative
    public void setAudioRetransmitFailedCount(int audioRetransmitFailedCount) {
        this.audioRetransmitFailedCount = audioRetransmitFailedCount;
    }

    @Keep
    @CalledByNative
    public void setAudioArqDelay(int audioArqDelay) {
        this.audioArqDelay = audioArqDelay;
    }

    public int getVideoJitterBufferTime() {
        return videoJitterBufferTime;
    }

    @Keep
    @CalledByNative
    public void setVideoJitterBufferTime(int videoJitterBufferTime) {
        this.videoJitterBufferTime = videoJitterBufferTime;
    }

    public int getVideoMakeFrameTime() {
        return videoMakeFrameTime;
    }

    @Keep
    @CalledByNative
    public void setVideoMakeFrameTime(int videoMakeFrameTime) {
        this.videoMakeFrameTime = videoMakeFrameTime;
    }

    public int getDisOrderScale() {
        return disOrderScale;
    }

    @Keep
    @CalledByNative
    public void setDisOrderScale(int disOrderScale) {
        this.disOrderScale = disOrderScale;
    }

    public int getDisOrderCount() {
        return disOrderCount;
    }

    @Keep
    @CalledByNative
    public void setDisOrderCount(int disOrderCount) {
        this.disOrderCount = disOrderCount;
    }
}
