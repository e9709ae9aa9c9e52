/*
 * Carries audio and video retransmission figures as long fields: failure counts, delays, NACK
 * intervals and packet-level counts. Instances come from obtain(), which zeroes them, and are
 * filled through setters. The values are read back only as text through toString(), since there
 * are no getters. recycle() returns an instance to a two-slot soft-reference pool.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class ArqStats {
    /**
     * Shared by all threads and accessed only inside poolLock. It keeps at most two instances and
     * hands them out oldest first.
     */
    private static Queue<SoftReference<ArqStats>> pool =
            new ArrayDeque<SoftReference<ArqStats>>(2);

    private static final Object poolLock = new Object();

    @Keep
    public static ArqStats obtain() {
        synchronized (poolLock) {
            ArqStats as = null;
            // A non-empty queue guarantees that poll() returns a reference, though its referent
            // may already be collected; the null check below handles that case.
            if (pool.size() > 0) {
                as = pool.poll().get();
            }
            if (as == null) {
                as = new ArqStats();
            }
            // Zeroes all sixteen fields, so fresh and reused instances start alike.
            as.reset();
            return as;
        }
    }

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

    /**
     * Adds this instance only while fewer than two are pooled. Example: with one entry queued, the
     * call makes it two; a further recycle() before any obtain() leaves the pool at two and that
     * instance unpooled.
     */
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<ArqStats>(this));
            }
        }
    }

    /**
     * Private, so obtain() is the only way to get an instance.
     */
    private ArqStats() {}

    private long videoRetransmitFailedCount;

    private long videoArqDelay;

    private long videoMaxNackIntervalFirstTime;

    private long videoMaxNackInterval;

    private long audioRetransmitFailedCount;

    private long audioArqDelay;

    private long audioMaxNackIntervalFirstTime;

    private long audioMaxNackInterval;

    @Keep
    public void setVideoRetransmitFailedCount(long failedCount) {
        this.videoRetransmitFailedCount = failedCount;
    }

    @Keep
    public void setVideoArqDelay(long arqDelay) {
        this.videoArqDelay = arqDelay;
    }

    /**
     * videoMaxNackIntervalFirstTime and videoMaxNackInterval are independent fields, and each
     * setter writes only its own; the audio pair works the same way.
     */
    @Keep
    public void setVideoMaxNackIntervalFirstTime(long maxNackInterval) {
        this.videoMaxNackIntervalFirstTime = maxNackInterval;
    }

    @Keep
    public void setVideoMaxNackInterval(long maxNackInterval) {
        this.videoMaxNackInterval = maxNackInterval;
    }

    @Keep
    public void setAudioRetransmitFailedCount(long failedCount) {
        this.audioRetransmitFailedCount = failedCount;
    }

    @Keep
    public void setAudioArqDelay(long arqDelay) {
        this.audioArqDelay = arqDelay;
    }

    @Keep
    public void setAudioMaxNackIntervalFirstTime(long maxNackInterval) {
        this.audioMaxNackIntervalFirstTime = maxNackInterval;
    }

    @Keep
    public void setAudioMaxNackInterval(long maxNackInterval) {
        this.audioMaxNackInterval = maxNackInterval;
    }

    //----------------------------------------------- pkt级别的统计 ----------------------------------------
    private long videoTotalPtks;
    /**
     * Each of the four video packet counters has an audio counterpart, declared below in the same
     * order.
     */
    private long videoArqPkts;
    private long videoFecPkts;
    private long videoMaxRespondPkts;

    private long audioTotalPtks;
    private long audioArqPkts;
    private long audioFecPkts;
    private long audioMaxRespondPkts;

    @Keep
    public void setVideoTotalPtks(long videoTotalPtks) {
        this.videoTotalPtks = videoTotalPtks;
    }

    @Keep
    public void setVideoArqPkts(long videoArqPkts) {
        this.videoArqPkts = videoArqPkts;
    }

    @Keep
    public void setVideoFecPkts(long videoFecPkts) {
        this.videoFecPkts = videoFecPkts;
    }

    @Keep
    public void setVideoMaxRespondPkts(long videoMaxRespondPkts) {
        this.videoMaxRespondPkts = videoMaxRespondPkts;
    }

    @Keep
    public void setAudioTotalPtks(long audioTotalPtks) {
        this.audioTotalPtks = audioTotalPtks;
    }

    @Keep
    public void setAudioArqPkts(long audioArqPkts) {
        this.audioArqPkts = audioArqPkts;
    }

    @Keep
    public void setAudioFecPkts(long audioFecPkts) {
        this.audioFecPkts = audioFecPkts;
    }

    @Keep
    public void setAudioMaxRespondPkts(long audioMaxRespondPkts) {
        this.audioMaxRespondPkts = audioMaxRespondPkts;
    }

    /**
     * Prints all sixteen fields in declaration order and is the only way this class exposes its
     * values.
     */
    @Override
    public String toString() {
        return "ArqStats{" +
                "videoRetransmitFailedCount=" + videoRetransmitFailedCount +
                ", videoArqDelay=" + videoArqDelay +
                ", videoMaxNackIntervalFirstTime=" + videoMaxNackIntervalFirstTime +
                ", videoMaxNackInterval=" + videoMaxNackInterval +
                ", audioRetransmitFailedCount=" + audioRetransmitFailedCount +
                ", audioArqDelay=" + audioArqDelay +
                ", audioMaxNackIntervalFirstTime=" + audioMaxNackIntervalFirstTime +
                ", audioMaxNackInterval=" + audioMaxNackInterval +
                ", videoTotalPtks=" + videoTotalPtks +
                ", videoArqPkts=" + videoArqPkts +
                ", videoFecPkts=" + videoFecPkts +
                ", videoMaxRespondPkts=" + videoMaxRespondPkts +
                ", audioTotalPtks=" + audioTotalPtks +
                ", audioArqPkts=" + audioArqPkts +
                ", audioFecPkts=" + audioFecPkts +
                ", audioMaxRespondPkts=" + audioMaxRespondPkts +
                '}';
    }
}
