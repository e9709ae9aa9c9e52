/*
 * Collects sending-side network figures: a set of scalar int and long values plus per-index video
 * values kept in a SparseArray of VideoStreamStats. Instances come from a two-slot pool of soft
 * references guarded by a private lock; obtain returns a zeroed instance and recycle offers it
 * back. Scalar setters store directly, while every indexed getter and setter goes through
 * getOrCreateVideoStats, so even reading an index creates its entry. Once created, entries stay in
 * the array across recycle and obtain and are only zeroed.
 */
package com.netease.nrtc.stats;

import android.util.SparseArray;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class NetStatInfo {

    /**
     * Only the initial capacity of videoStreams; SparseArray grows as needed, so indices above
     * three, or negative ones, are still accepted.
     */
    final static private int VIDEO_CAPTURE_MAX_COUNT = 3;

    /**
     * Bounded at two entries by the check in recycle; the 2 passed to ArrayDeque is only an
     * initial capacity.
     */
    static private Queue<SoftReference<NetStatInfo>> pool = new ArrayDeque<>(2);

    /**
     * Serializes pool access only; reads and writes of an instance's fields take no lock.
     */
    static private final Object lock = new Object();

    @Keep
    @CalledByNative
    static public NetStatInfo obtain() {
        // Shares this lock with recycle, so the size check and poll here, like the size check and
        // add there, each happen as one step.
        synchronized (lock) {
            NetStatInfo info = null;
            if (pool.size() > 0) {
                // poll cannot return null here because the size was checked under the same lock,
                // but get returns null when the collector has cleared the referent, which falls
                // through to creating a new instance.
                info = pool.poll().get();
            }
            if (info == null) {
                info = new NetStatInfo();
            }
            // Also runs right after construction, when videoStreams is still empty, so the loop in
            // reset does nothing for a fresh object.
            info.reset();
            return info;
        }
    }

    /**
     * Private so instances come only from obtain and always pass through reset before use.
     */
    private NetStatInfo() {
    }

    /**
     * Called only from obtain, inside the lock, so a pooled instance is cleared when it is handed
     * out rather than when it is returned.
     */
    private void reset() {
        rtt = 0;
        audioLostRate = 0;
        videoLostRate = 0;
        jitter = 0;
        audioSendBitrateKbps = 0;
        paddingSendBitrateKbps = 0;
        otherVersion = 0;
        aRedRate = 0;
        videoTotalPtks = 0;
        videoArqPkts = 0;
        videoMaxRespondPkts = 0;
        audioTotalPtks = 0;
        audioArqPkts = 0;
        audioMaxRespondPkts = 0;
        bwMaxKbps = 0;
        sendBufferTimeMs = 0;
        newQosMinRttMs = 0;
        videoPacerDelay = 0;
        audioPacerDelay = 0;
        highResVideoCutoff = 0;
        simulcastStreamMode = 0;
        engineAVAsyncTime = 0;
        networkAVAsyncTime = 0;
        // Zeroes each existing stream entry in place instead of clearing the array, so indices set
        // during an earlier use remain present with zero values; valueAt walks positions 0 to
        // size-1 in key order.
        for (int i = 0, size = videoStreams.size(); i < size; i++) {
            videoStreams.valueAt(i).reset();
        }
    }

    @Keep
    @CalledByNative
    public void recycle() {
        synchronized (lock) {
            // Caps the pool at two and drops further recycled instances for the collector; a
            // recycled instance must not be used afterwards, since obtain may return it.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    private int rtt;
    private int audioLostRate;
    private int videoLostRate;
    private int jitter;
    private long audioSendBitrateKbps;
    private long paddingSendBitrateKbps;
    private int otherVersion;
    private int aRedRate;
    private int videoTotalPtks;
    private int videoArqPkts;
    private int videoMaxRespondPkts;
    private int audioTotalPtks;
    private int audioArqPkts;
    private int audioMaxRespondPkts;
    private int videoPacerDelay = 0;
    private int audioPacerDelay = 0;
    private int highResVideoCutoff = 0;
    private int simulcastStreamMode = 0;
    private int engineAVAsyncTime = 0;
    private int networkAVAsyncTime = 0;
    private int bwMaxKbps;
    private int sendBufferTimeMs;
    private int newQosMinRttMs;

    /**
     * Per-index video values; a non-static inner class, so each entry holds a reference to its
     * NetStatInfo. Its reset zeroes all thirteen fields and is called only from the outer reset.
     */
    private class VideoStreamStats {
        long videoSendBitrateKbps = 0;
        long videoPFrameK = 0;
        long videoPFrameN = 0;
        int videoRedundancyRate = 0;
        int videoDropFrameNum = 0;
        int videoIFrameNum = 0;
        int avgQp = 0;
        int videoLongJumpFlag = 0;
        int videoFrameKMin = 0;
        int videoRemoteBandwidthLimit = 0;
        int avgEncodeUsage = 0;
        int avgJumpFrameRate = 0;
        int avgOverFrameRate = 0;

        public void reset() {
            videoSendBitrateKbps = 0;
            videoPFrameK = 0;
            videoPFrameN = 0;
            avgQp = 0;
            videoRedundancyRate = 0;
            videoDropFrameNum = 0;
            videoIFrameNum = 0;
            videoFrameKMin = 0;
            videoLongJumpFlag = 0;
            videoRemoteBandwidthLimit = 0;
            avgEncodeUsage = 0;
            avgJumpFrameRate = 0;
            avgOverFrameRate = 0;
        }
    }

    public int getRtt() {
        return rtt;
    }

    @Keep
    @CalledByNative
    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public int getAudioLostRate() {
        return audioLostRate;
    }

    @Keep
    @CalledByNative
    public void setAudioLostRate(int audioLostRate) {
        this.audioLostRate = audioLostRate;
    }

    public int getVideoLostRate() {
        return videoLostRate;
    }

    @Keep
    @CalledByNative
    public void setVideoLostRate(int videoLostRate) {
        this.videoLostRate = videoLostRate;
    }

    public int getJitter() {
        return jitter;
    }

    @Keep
    @CalledByNative
    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    /**
     * Bitrate fields are long while most others are int; the setters store values without range
     * checks, so negative or oversized values pass through unchanged.
     */
    public long getAudioSendBitrateKbps() {
        return audioSendBitrateKbps;
    }

    @Keep
    @CalledByNative
    public void setAudioSendBitrateKbps(long audioSendBitrateKbps) {
        this.audioSendBitrateKbps = audioSendBitrateKbps;
    }

    /**
     * Like every indexed getter here, this creates and stores a zeroed entry when the index has
     * none, so reading an unset index returns 0 and grows videoStreams.
     */
    public long getVideoSendBitrateKbps(int index) {
        return getOrCreateVideoStats(index).videoSendBitrateKbps;
    }

    @Keep
    @CalledByNative
    public void setVideoSendBitrateKbps(int index, long videoSendBitrateKbps) {
        // Creates the entry for the index on first use, so indices can be filled in any order
        // without prior setup.
        getOrCreateVideoStats(index).videoSendBitrateKbps = videoSendBitrateKbps;
    }

    public long getPaddingSendBitrateKbps() {
        return paddingSendBitrateKbps;
    }

    @Keep
    @CalledByNative
    public void setPaddingSendBitrateKbps(long paddingSendBitrateKbps) {
        this.paddingSendBitrateKbps = paddingSendBitrateKbps;
    }

    /**
     * videoPFrameK and videoPFrameN are kept as separate longs per index, and no value is derived
     * from them in this class.
     */
    public long getVideoPFrameK(int index) {
        return getOrCreateVideoStats(index).videoPFrameK;
    }

    @Keep
    @CalledByNative
    public void setVideoPFrameK(int index, long videoPFrameK) {
        getOrCreateVideoStats(index).videoPFrameK = videoPFrameK;
    }

    public long getVideoPFrameN(int index) {
        return getOrCreateVideoStats(index).videoPFrameN;
    }

    @Keep
    @CalledByNative
    public void setVideoPFrameN(int index, long videoPFrameN) {
        getOrCreateVideoStats(index).videoPFrameN = videoPFrameN;
    }

    public int getVideoRedundancyRate(int index) {
        return getOrCreateVideoStats(index).videoRedundancyRate;
    }

    /**
     * Lookup or insert: for example, setAvgQp(1, 30) on an empty array stores a new entry under
     * key 1, and a later getAvgQp(2) adds a second, zeroed entry under key 2 and returns 0.
     */
    private VideoStreamStats getOrCreateVideoStats(int index) {
        VideoStreamStats stats = videoStreams.get(index);
        if (stats == null) {
            stats = new VideoStreamStats();
            videoStreams.put(index, stats);
        }
        return stats;
    }

    @Keep
    @CalledByNative
    public void setVideoRedundancyRate(int index, int videoRedundancyRate) {
        getOrCreateVideoStats(index).videoRedundancyRate = videoRedundancyRate;
    }

    public int getVideoDropFrameNum(int index) {
        return getOrCreateVideoStats(index).videoDropFrameNum;
    }

    @Keep
    @CalledByNative
    public void setVideoDropFrameNum(int index, int videoDropFrameNum) {
        getOrCreateVideoStats(index).videoDropFrameNum = videoDropFrameNum;
    }

    public int getVideoIFrameNum(int index) {
        return getOrCreateVideoStats(index).videoIFrameNum;
    }

    @Keep
    @CalledByNative
    public void setVideoIFrameNum(int index, int videoIFrameNum) {
        getOrCreateVideoStats(index).videoIFrameNum = videoIFrameNum;
    }

    public int getVideoLongJumpFlag(int index) {
        return getOrCreateVideoStats(index).videoLongJumpFlag;
    }

    @Keep
    @CalledByNative
    public void setVideoLongJumpFlag(int index, int videoLongJumpFlag) {
        getOrCreateVideoStats(index).videoLongJumpFlag = videoLongJumpFlag;
    }

    public int getOtherVersion() {
        return otherVersion;
    }

    @Keep
    @CalledByNative
    public void setOtherVersion(int otherVersion) {
        this.otherVersion = otherVersion;
    }

    public int getaRedRate() {
        return aRedRate;
    }

    @Keep
    @CalledByNative
    public void setaRedRate(int aRedRate) {
        this.aRedRate = aRedRate;
    }

    @Keep
    @CalledByNative
    public void setVideoTotalPtks(int videoTotalPtks) {
        this.videoTotalPtks = videoTotalPtks;
    }

    @Keep
    @CalledByNative
    public void setVideoArqPkts(int videoArqPkts) {
        this.videoArqPkts = videoArqPkts;
    }

    @Keep
    @CalledByNative
    public void setVideoMaxRespondPkts(int videoMaxRespondPkts) {
        this.videoMaxRespondPkts = videoMaxRespondPkts;
    }

    @Keep
    @CalledByNative
    public void setAudioTotalPtks(int audioTotalPtks) {
        this.audioTotalPtks = audioTotalPtks;
    }

    @Keep
    @CalledByNative
    public void setAudioArqPkts(int audioArqPkts) {
        this.audioArqPkts = audioArqPkts;
    }

    @Keep
    @CalledByNative
    public void setAudioMaxRespondPkts(int audioMaxRespondPkts) {
        this.audioMaxRespondPkts = audioMaxRespondPkts;
    }

    public int getBwMaxKbps() {
        return bwMaxKbps;
    }

    @Keep
    @CalledByNative
    public void setBwMaxKbps(int bwMaxKbps) {
        this.bwMaxKbps = bwMaxKbps;
    }

    public int getSendBufferTimeMs() {
        return sendBufferTimeMs;
    }

    @Keep
    @CalledByNative
    public void setSendBufferTimeMs(int sendBufferTimeMs) {
        this.sendBufferTimeMs = sendBufferTimeMs;
    }

    public int getNewQosMinRttMs() {
        return newQosMinRttMs;
    }

    @Keep
    @CalledByNative
    public void setNewQosMinRttMs(int newQosMinRttMs) {
        this.newQosMinRttMs = newQosMinRttMs;
    }

    /**
     * avgQp lives in the per-index entry, so it has to be read with the same index it was set
     * under to get that value back.
     */
    public int getAvgQp(int index) {
        return getOrCreateVideoStats(index).avgQp;
    }

    @Keep
    @CalledByNative
    public void setAvgQp(int index, int avgQp) {
        getOrCreateVideoStats(index).avgQp = avgQp;
    }

    public int getVideoPacerDelay() {
        return videoPacerDelay;
    }

    @Keep
    @CalledByNative
    public void setVideoPacerDelay(int videoPacerDelay) {
        this.videoPacerDelay = videoPacerDelay;
    }

    public int getAudioPacerDelay() {
        return audioPacerDelay;
    }

    @Keep
    @CalledByNative
    public void setAudioPacerDelay(int audioPacerDelay) {
        this.audioPacerDelay = audioPacerDelay;
    }

    public int getHighResVideoCutoff() {
        return highResVideoCutoff;
    }

    @Keep
    @CalledByNative
    public void setHighResVideoCutoff(int highResVideoCutoff) {
        this.highResVideoCutoff = highResVideoCutoff;
    }

    public int getSimulcastStreamMode() {
        return simulcastStreamMode;
    }

    @Keep
    @CalledByNative
    public void setSimulcastStreamMode(int simulcastStreamMode) {
        this.simulcastStreamMode = simulcastStreamMode;
    }

    public int getVideoFrameKMin(int index) {
        return getOrCreateVideoStats(index).videoFrameKMin;
    }

    @Keep
    @CalledByNative
    public void setVideoFrameKMin(int index, int videoFrameKMin) {
        getOrCreateVideoStats(index).videoFrameKMin = videoFrameKMin;
    }

    public int getVideoRemoteBandwidthLimit(int index) {
        return getOrCreateVideoStats(index).videoRemoteBandwidthLimit;
    }

    @Keep
    @CalledByNative
    public void setVideoRemoteBandwidthLimit(int index, int videoRemoteBandwidthLimit) {
        getOrCreateVideoStats(index).videoRemoteBandwidthLimit = videoRemoteBandwidthLimit;
    }

    public int getAvgEncodeUsage(int index) {
        return getOrCreateVideoStats(index).avgEncodeUsage;
    }

    @Keep
    @CalledByNative
    public void setAvgEncodeUsage(int index, int avgEncodeUsage) {
        getOrCreateVideoStats(index).avgEncodeUsage = avgEncodeUsage;
    }

    public int getAvgJumpFrameRate(int index) {
        return getOrCreateVideoStats(index).avgJumpFrameRate;
    }

    @Keep
    @CalledByNative
    public void setAvgJumpFrameRate(int index, int avgJumpFrameRate) {
        getOrCreateVideoStats(index).avgJumpFrameRate = avgJumpFrameRate;
    }

    public int getAvgOverFrameRate(int index) {
        return getOrCreateVideoStats(index).avgOverFrameRate;
    }

    @Keep
    @CalledByNative
    public void setAvgOverFrameRate(int index, int avgOverFrameRate) {
        getOrCreateVideoStats(index).avgOverFrameRate = avgOverFrameRate;
    }

    public int getEngineAVAsyncTime() {
        return engineAVAsyncTime;
    }

    @Keep
    @CalledByNative
    public void setEngineAVAsyncTime(int engineAVAsyncTime) {
        this.engineAVAsyncTime = engineAVAsyncTime;
    }

    public int getNetworkAVAsyncTime() {
        return networkAVAsyncTime;
    }

    @Keep
    @CalledByNative
    public void setNetworkAVAsyncTime(int networkAVAsyncTime) {
        this.networkAVAsyncTime = networkAVAsyncTime;
    }

    /**
     * Keyed by the stream index passed to the indexed accessors; it is initialized during
     * construction, before obtain calls reset, so the loop in reset can always iterate it.
     */
    private SparseArray<VideoStreamStats> videoStreams = new SparseArray<>(VIDEO_CAPTURE_MAX_COUNT);
}
