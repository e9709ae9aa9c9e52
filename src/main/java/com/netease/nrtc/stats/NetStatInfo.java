/*
 * Carries one snapshot of network and transport statistics: counters for the whole session, plus a
 * table of per-layer video counters keyed by an int type. Instances come only from obtain(), which
 * reuses a pooled object if one survives and otherwise creates one, and zeroes it before handing
 * it out. A producer fills the object through the setters, a reader takes values through the
 * getters, and recycle() hands it back to a static pool that every thread shares under one lock.
 * All per-layer accessors go through getOrCreateLayer, so a layer exists from its first get or set
 * onward. The instance fields have no lock of their own, so concurrent use of one object is not
 * guarded here.
 */
package com.netease.nrtc.stats;

import android.util.SparseArray;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 网络状态:
 *
 * rtt/jitter等传输状态
 *
 */
@Keep
public final class NetStatInfo {

    /**
     * Pool of at most two spare instances, filled only by recycle(). Entries are soft references,
     * so the garbage collector can still reclaim a pooled object under memory pressure, and a
     * cleared entry then reads back as null.
     */
    private static Queue<SoftReference<NetStatInfo>> recycledPool = new ArrayDeque<>(2);
    /**
     * Guards recycledPool in both obtain() and recycle(), because ArrayDeque itself is not
     * synchronized.
     */
    private static final Object POOL_LOCK = new Object();

    /**
     * 从对象池中取出一个对象，如果不存在则创建
     */
    @Keep
    public static NetStatInfo obtain() {
        // Because POOL_LOCK is held, two threads never poll the same entry, so each recycled
        // object goes to only one caller.
        synchronized (POOL_LOCK) {
            NetStatInfo state = null;
            // Example: after two recycle() calls the pool holds two entries, and the first
            // obtain() takes the one recycled first, because ArrayDeque.poll removes from the
            // head.
            if (recycledPool.size() > 0) {
                // poll() cannot return null here because size was checked under the same lock.
                // get() can return null if the soft reference was cleared.
                state = recycledPool.poll().get();
            }
            // Falls back to a new instance both when the pool is empty and when the pooled
            // reference was reclaimed.
            if (state == null) {
                // A new object starts with an empty layers table. A reused one keeps a zeroed
                // entry for every type it has seen before.
                state = new NetStatInfo();
            }
            // Reset runs on every path, so the caller always gets zeroed scalars and zeroed
            // layers, whichever branch supplied the object.
            state.reset();
            // The caller owns the returned object until it calls recycle().
            return state;
        }
    }

    /**
     * Private, so instances come only from obtain().
     */
    private NetStatInfo() {

    }

    /**
     * 复位内存
     */
    private void reset() {
        // Each scalar field is listed here by hand, so a new scalar field must also be added here,
        // or its old value survives reuse.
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
        rttVariance = 0;
        txBandwidth = 0;
        rxBandwidth = 0;
        txLossRate = 0;
        rxLossRate = 0;
        txJitter = 0;
        rxJitter = 0;
        txPacketCount = 0;
        rxPacketCount = 0;
        lostPacketCount = 0;
        txRetransmits = 0;
        rxRetransmits = 0;
        audioRxPackets = 0;
        videoRxPackets = 0;
        // Layer entries are zeroed in place, not removed. Every layer type ever touched on this
        // instance stays in the array after reuse and reads back as 0.
        for (int i = 0, len = layers.size(); i < len; i++) {
            // valueAt walks by index, not by key, so the loop reaches every stored layer whatever
            // its type numbers are. For example, keys 0, 1 and 7 are visited at i = 0, 1 and 2.
            VideoLayerStats stats = layers.valueAt(i);
            // Zeroing in place keeps the layer objects allocated, so a reused instance needs no
            // new VideoLayerStats for types it has already seen.
            stats.reset();
        }
    }

    /**
     * 将数据返回到对象池中
     */
    @Keep
    public void recycle() {
        // This shares POOL_LOCK with obtain(), so a recycle running alongside an obtain sees a
        // consistent pool size.
        synchronized (POOL_LOCK) {
            // At most two instances are kept, and any further recycled object is left to the
            // garbage collector. The caller must stop using the object after recycle(), since the
            // next obtain() may hand it out again and reset it.
            if (recycledPool.size() < 2) {
                // Each call wraps this object in a new SoftReference. A wrapper whose referent was
                // cleared still counts toward the two-entry limit until obtain() polls it.
                recycledPool.add(new SoftReference<>(this));
            }
        }
    }

    // 视频相关
    private class VideoLayerStats {
        /**
         * Per-layer video counters, one object per type key in layers. This is a non-static inner
         * class, so each object holds a reference to its enclosing NetStatInfo.
         */
        long videoSendBitrateKbps = 0;   //视频发送码率
        /**
         * Like the send bitrate, PFrameK and PFrameN are long. Nothing in this class relates the
         * two to each other.
         */
        long videoPFrameK = 0;
        long videoPFrameN = 0;
        int videoRedundancyRate = 0;
        int videoDropFrameNum = 0;   //视频的丢帧数
        int videoIFrameNum = 0;      //视频的IDRFrame(I帧)
        int avgQp = 0;
        int videoLongJumpFlag = 0;
        int videoFrameKMin = 0;
        int videoRemoteBandwidthLimit = 0;
        int avgEncodeUsage = 0;
        int avgJumpFrameRate = 0;
        int avgOverFrameRate = 0; // 过载
        /**
         * The simulcast fields below sit in the same layer object as the encoder fields above, so
         * one type key groups both sets.
         */
        int simulcastPackets = 0;
        int simulcastLostPackets = 0;
        int simulcastRetransmits = 0;
        int simulcastTargetBitrate = 0;
        int simulcastActualBitrate = 0;
        int simulcastRtt = 0;
        int simulcastJitter = 0;
        int simulcastLossRate = 0;
        int simulcastFecBitrate = 0;
        int simulcastPaddingBitrate = 0;
        int simulcastNackCount = 0;
        int simulcastPliCount = 0;

        /**
         * Clears every field of this layer. The outer reset() calls this for each stored layer.
         */
        public void reset() {
            // This list must match the fields above one for one, since a field left out would keep
            // its value across obtain() calls.
            videoSendBitrateKbps = 0;
            videoPFrameK = 0;
            videoPFrameN = 0;
            avgQp = 0;
            videoRedundancyRate = 0;
            videoDropFrameNum = 0;
            videoIFrameNum = 0;
            videoFrameKMin = 0;
            videoLongJumpFlag = 0;
            avgEncodeUsage = 0;
            avgJumpFrameRate = 0;
            videoRemoteBandwidthLimit = 0;
            avgOverFrameRate = 0;
            simulcastPackets = 0;
            simulcastLostPackets = 0;
            simulcastRetransmits = 0;
            simulcastTargetBitrate = 0;
            simulcastActualBitrate = 0;
            simulcastRtt = 0;
            simulcastJitter = 0;
            simulcastLossRate = 0;
            simulcastFecBitrate = 0;
            simulcastPaddingBitrate = 0;
            simulcastNackCount = 0;
            simulcastPliCount = 0;
        }
    }

    /**
     * Field initializers matter only for a new object. Reused objects rely on reset() instead.
     */
    private int rtt = 0;
    private int audioLostRate = 0;
    private int videoLostRate = 0;
    private int jitter = 0;
    private long audioSendBitrateKbps = 0; // 音频发送码率
    private long paddingSendBitrateKbps = 0; // Padding的发送码率
    private int otherVersion = 0;
    private int aRedRate = 0;
    /**
     * ArqStats in this package keeps same-named packet counters as long, while these are int, so
     * values above Integer.MAX_VALUE do not fit here.
     */
    private int videoTotalPtks = 0;
    private int videoArqPkts = 0;
    private int videoMaxRespondPkts = 0;
    private int audioTotalPtks = 0;
    private int audioArqPkts = 0;
    private int audioMaxRespondPkts = 0;
    private int bwMaxKbps = 0;
    private int sendBufferTimeMs = 0;
    private int newQosMinRttMs = 0;
    private int videoPacerDelay = 0;
    private int audioPacerDelay = 0;
    private int highResVideoCutoff = 0;
    private int simulcastStreamMode = 0;
    private int engineAVAsyncTime = 0;
    private int networkAVAsyncTime = 0;
    /**
     * Keyed by the int type passed to the per-layer accessors. 3 is only the initial capacity, and
     * SparseArray grows if more keys appear.
     */
    private SparseArray<VideoLayerStats> layers = new SparseArray<>(3); // 3层

    /**
     * Scalar getters only read a field. Unlike the per-type getters, they never change the object.
     */
    public int getRtt() {
        return rtt;
    }

    @Keep
    public void setRtt(int rtt) {
        // Setters store the value as given, with no range check, so a negative rtt stays negative.
        this.rtt = rtt;
    }

    /**
     * Loss rates are plain ints with no scaling here, so the getter returns whatever unit the
     * setter received.
     */
    public int getAudioLostRate() {
        return audioLostRate;
    }

    @Keep
    public void setAudioLostRate(int audioLostRate) {
        this.audioLostRate = audioLostRate;
    }

    public int getVideoLostRate() {
        return videoLostRate;
    }

    @Keep
    public void setVideoLostRate(int video_lostrate) {
        this.videoLostRate = video_lostrate;
    }

    public int getJitter() {
        return jitter;
    }

    @Keep
    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    /**
     * The audio and padding bitrates are long, as is the per-layer video bitrate, unlike most
     * other counters here.
     */
    public long getAudioSendBitrateKbps() {
        return audioSendBitrateKbps;
    }

    @Keep
    public void setAudioSendBitrateKbps(long audio_send_bitrate_kbps) {
        this.audioSendBitrateKbps = audio_send_bitrate_kbps;
    }

    /**
     * Like every per-layer getter, this one inserts a zeroed layer for a type that has no entry
     * yet, so reading has a side effect on layers.
     */
    public long getVideoSendBitrateKbps(int type) {
        return getOrCreateLayer(type).videoSendBitrateKbps;
    }

    @Keep
    public void setVideoSendBitrateKbps(int type, long video_send_bitrate_kbps) {
        // Setting a type for the first time creates its layer, so this call can grow layers.
        getOrCreateLayer(type).videoSendBitrateKbps = video_send_bitrate_kbps;
    }

    public long getPaddingSendBitrateKbps() {
        return paddingSendBitrateKbps;
    }

    @Keep
    public void setPaddingSendBitrateKbps(long padding_send_bitrate_kbps) {
        this.paddingSendBitrateKbps = padding_send_bitrate_kbps;
    }

    /**
     * PFrameK and PFrameN for one type live in one layer. For example, setVideoPFrameK(1, 5)
     * followed by getVideoPFrameN(1) returns 0 from that same layer.
     */
    public long getVideoPFrameK(int type) {
        return getOrCreateLayer(type).videoPFrameK;
    }

    @Keep
    public void setVideoPFrameK(int type, long video_pframe_k) {
        getOrCreateLayer(type).videoPFrameK = video_pframe_k;
    }

    public long getVideoPFrameN(int type) {
        return getOrCreateLayer(type).videoPFrameN;
    }

    @Keep
    public void setVideoPFrameN(int type, long video_pframe_n) {
        getOrCreateLayer(type).videoPFrameN = video_pframe_n;
    }

    public int getVideoRedundancyRate(int type) {
        return getOrCreateLayer(type).videoRedundancyRate;
    }

    @Keep
    public void setVideoRedundancyRate(int type, int video_redundancy_rate) {
        getOrCreateLayer(type).videoRedundancyRate = video_redundancy_rate;
    }

    public int getVideoDropFrameNum(int type) {
        return getOrCreateLayer(type).videoDropFrameNum;
    }

    @Keep
    public void setVideoDropFrameNum(int type, int video_drop_frame_num) {
        getOrCreateLayer(type).videoDropFrameNum = video_drop_frame_num;
    }

    public int getVideoIFrameNum(int type) {
        return getOrCreateLayer(type).videoIFrameNum;
    }

    @Keep
    public void setVideoIFrameNum(int type, int video_i_frame_num) {
        getOrCreateLayer(type).videoIFrameNum = video_i_frame_num;
    }

    public int getVideoLongJumpFlag(int type) {
        return getOrCreateLayer(type).videoLongJumpFlag;
    }

    @Keep
    public void setVideoLongJumpFlag(int type, int video_long_jump_flag) {
        getOrCreateLayer(type).videoLongJumpFlag = video_long_jump_flag;
    }

    /**
     * Stored and returned as is; this class never compares it with anything.
     */
    public int getOtherVersion() {
        return otherVersion;
    }

    @Keep
    public void setOtherVersion(int otherVersion) {
        this.otherVersion = otherVersion;
    }

    /**
     * The accessors keep the field's lower-case a prefix, so callers use getaRedRate and
     * setaRedRate.
     */
    public int getaRedRate() {
        return aRedRate;
    }

    @Keep
    public void setaRedRate(int aRedRate) {
        this.aRedRate = aRedRate;
    }

    /**
     * The total, Arq and max-respond counts are separate fields. Nothing here derives one from
     * another or checks that the Arq count stays below the total.
     */
    public int getVideoTotalPtks() {
        return videoTotalPtks;
    }

    @Keep
    public void setVideoTotalPtks(int videoTotalPtks) {
        this.videoTotalPtks = videoTotalPtks;
    }

    public int getVideoArqPkts() {
        return videoArqPkts;
    }

    @Keep
    public void setVideoArqPkts(int videoArqPkts) {
        this.videoArqPkts = videoArqPkts;
    }

    public int getVideoMaxRespondPkts() {
        return videoMaxRespondPkts;
    }

    @Keep
    public void setVideoMaxRespondPkts(int videoMaxRespondPkts) {
        this.videoMaxRespondPkts = videoMaxRespondPkts;
    }

    public int getAudioTotalPtks() {
        return audioTotalPtks;
    }

    @Keep
    public void setAudioTotalPtks(int audioTotalPtks) {
        this.audioTotalPtks = audioTotalPtks;
    }

    public int getAudioArqPkts() {
        return audioArqPkts;
    }

    @Keep
    public void setAudioArqPkts(int audioArqPkts) {
        this.audioArqPkts = audioArqPkts;
    }

    public int getAudioMaxRespondPkts() {
        return audioMaxRespondPkts;
    }

    @Keep
    public void setAudioMaxRespondPkts(int audioMaxRespondPkts) {
        this.audioMaxRespondPkts = audioMaxRespondPkts;
    }

    /**
     * bwMaxKbps, sendBufferTimeMs and newQosMinRttMs each hold only the latest value; a second set
     * overwrites it and nothing accumulates.
     */
    public int getBwMaxKbps() {
        return bwMaxKbps;
    }

    @Keep
    public void setBwMaxKbps(int bwMaxKbps) {
        this.bwMaxKbps = bwMaxKbps;
    }

    public int getSendBufferTimeMs() {
        return sendBufferTimeMs;
    }

    @Keep
    public void setSendBufferTimeMs(int sendBufferTimeMs) {
        this.sendBufferTimeMs = sendBufferTimeMs;
    }

    public int getNewQosMinRttMs() {
        return newQosMinRttMs;
    }

    @Keep
    public void setNewQosMinRttMs(int newQosMinRttMs) {
        this.newQosMinRttMs = newQosMinRttMs;
    }

    /**
     * avgQp is kept per layer, so getAvgQp(0) and getAvgQp(1) can differ.
     */
    public int getAvgQp(int type) {
        return getOrCreateLayer(type).avgQp;
    }

    @Keep
    public void setAvgQp(int type, int avgQp) {
        getOrCreateLayer(type).avgQp = avgQp;
    }

    /**
     * The pacer delays are session-wide values with no type parameter, not per-layer ones.
     */
    public int getVideoPacerDelay() {
        return videoPacerDelay;
    }

    @Keep
    public void setVideoPacerDelay(int videoPacerDelay) {
        this.videoPacerDelay = videoPacerDelay;
    }

    public int getAudioPacerDelay() {
        return audioPacerDelay;
    }

    @Keep
    public void setAudioPacerDelay(int audioPacerDelay) {
        this.audioPacerDelay = audioPacerDelay;
    }

    /**
     * highResVideoCutoff is a session-wide int without a type parameter, even though it concerns
     * video.
     */
    public int getHighResVideoCutoff() {
        return highResVideoCutoff;
    }

    @Keep
    public void setHighResVideoCutoff(int highResVideoCutoff) {
        this.highResVideoCutoff = highResVideoCutoff;
    }

    /**
     * The stream mode is one value for the whole object, while the simulcast counters further down
     * are kept per type.
     */
    public int getSimulcastStreamMode() {
        return simulcastStreamMode;
    }

    @Keep
    public void setSimulcastStreamMode(int simulcastStreamMode) {
        this.simulcastStreamMode = simulcastStreamMode;
    }

    public int getVideoFrameKMin(int type) {
        return getOrCreateLayer(type).videoFrameKMin;
    }

    @Keep
    public void setVideoFrameKMin(int type, int videoFrameKMin) {
        getOrCreateLayer(type).videoFrameKMin = videoFrameKMin;
    }

    /**
     * Each per-type encoder field starts at 0 in a new layer, so a type that was never set reads 0
     * rather than failing.
     */
    public int getVideoRemoteBandwidthLimit(int type) {
        return getOrCreateLayer(type).videoRemoteBandwidthLimit;
    }

    @Keep
    public void setVideoRemoteBandwidthLimit(int type, int videoRemoteBandwidthLimit) {
        getOrCreateLayer(type).videoRemoteBandwidthLimit = videoRemoteBandwidthLimit;
    }

    public int getAvgEncodeUsage(int type) {
        return getOrCreateLayer(type).avgEncodeUsage;
    }

    @Keep
    public void setAvgEncodeUsage(int type, int avgEncodeUsage) {
        getOrCreateLayer(type).avgEncodeUsage = avgEncodeUsage;
    }

    public int getAvgJumpFrameRate(int type) {
        return getOrCreateLayer(type).avgJumpFrameRate;
    }

    @Keep
    public void setAvgJumpFrameRate(int type, int avgJumpFrameRate) {
        getOrCreateLayer(type).avgJumpFrameRate = avgJumpFrameRate;
    }

    public int getAvgOverFrameRate(int type) {
        return getOrCreateLayer(type).avgOverFrameRate;
    }

    @Keep
    public void setAvgOverFrameRate(int type, int avgOverFrameRate) {
        getOrCreateLayer(type).avgOverFrameRate = avgOverFrameRate;
    }

    /**
     * Shared by all per-layer getters and setters, and any int is accepted as type. The first
     * access for a key creates and stores a zeroed layer. Later accesses return that same object,
     * so a setter and a getter with the same type see one set of fields.
     */
    private VideoLayerStats getOrCreateLayer(int type) {
        // SparseArray.get returns null for an unknown key, and that null is what triggers creating
        // the layer.
        VideoLayerStats layer = layers.get(type);
        if (layer == null) {
            // The inner class needs an enclosing instance, so layers can only be created from an
            // instance method such as this one.
            layer = new VideoLayerStats();
            // SparseArray keeps its keys sorted, so inserting a new type costs a binary search
            // plus an array shift.
            layers.put(type, layer);
        }
        // Returns the stored object itself, not a copy, so the caller's write lands in layers.
        return layer;

    }

    public int getEngineAVAsyncTime() {
        return engineAVAsyncTime;
    }

    @Keep
    public void setEngineAVAsyncTime(int engineAVAsyncTime) {
        this.engineAVAsyncTime = engineAVAsyncTime;
    }

    public int getNetworkAVAsyncTime() {
        return networkAVAsyncTime;
    }

    @Keep
    public void setNetworkAVAsyncTime(int networkAVAsyncTime) {
        this.networkAVAsyncTime = networkAVAsyncTime;
    }

    /**
     * Fields from here down have no initializer. Construction leaves them at Java's default of 0,
     * and reset() is what zeroes them on reuse.
     */
    private int rttVariance;

    public int getRttVariance() {
        return rttVariance;
    }

    @Keep
    public void setRttVariance(int rttVariance) {
        this.rttVariance = rttVariance;
    }

    /**
     * Tx and rx bandwidth are independent fields, and no code here checks either one against
     * bwMaxKbps.
     */
    private int txBandwidth;

    public int getTxBandwidth() {
        return txBandwidth;
    }

    @Keep
    public void setTxBandwidth(int txBandwidth) {
        this.txBandwidth = txBandwidth;
    }

    private int rxBandwidth;

    public int getRxBandwidth() {
        return rxBandwidth;
    }

    @Keep
    public void setRxBandwidth(int rxBandwidth) {
        this.rxBandwidth = rxBandwidth;
    }

    private int txLossRate;

    public int getTxLossRate() {
        return txLossRate;
    }

    @Keep
    public void setTxLossRate(int txLossRate) {
        this.txLossRate = txLossRate;
    }

    private int rxLossRate;

    public int getRxLossRate() {
        return rxLossRate;
    }

    @Keep
    public void setRxLossRate(int rxLossRate) {
        this.rxLossRate = rxLossRate;
    }

    /**
     * Jitter is held in several places: jitter above, txJitter and rxJitter here, and
     * simulcastJitter per layer, each set separately.
     */
    private int txJitter;

    public int getTxJitter() {
        return txJitter;
    }

    @Keep
    public void setTxJitter(int txJitter) {
        this.txJitter = txJitter;
    }

    private int rxJitter;

    public int getRxJitter() {
        return rxJitter;
    }

    @Keep
    public void setRxJitter(int rxJitter) {
        this.rxJitter = rxJitter;
    }

    /**
     * The packet counts from here through lostPacketCount are long, unlike the int rates and
     * jitter around them, so they can hold counts beyond Integer.MAX_VALUE.
     */
    private long txPacketCount;

    public long getTxPacketCount() {
        return txPacketCount;
    }

    @Keep
    public void setTxPacketCount(long txPacketCount) {
        this.txPacketCount = txPacketCount;
    }

    private long rxPacketCount;

    public long getRxPacketCount() {
        return rxPacketCount;
    }

    @Keep
    public void setRxPacketCount(long rxPacketCount) {
        this.rxPacketCount = rxPacketCount;
    }

    /**
     * The lost count is stored on its own and is not derived from the tx and rx counts.
     */
    private long lostPacketCount;

    public long getLostPacketCount() {
        return lostPacketCount;
    }

    @Keep
    public void setLostPacketCount(long lostPacketCount) {
        this.lostPacketCount = lostPacketCount;
    }

    private int txRetransmits;

    public int getTxRetransmits() {
        return txRetransmits;
    }

    @Keep
    public void setTxRetransmits(int txRetransmits) {
        this.txRetransmits = txRetransmits;
    }

    private int rxRetransmits;

    public int getRxRetransmits() {
        return rxRetransmits;
    }

    @Keep
    public void setRxRetransmits(int rxRetransmits) {
        this.rxRetransmits = rxRetransmits;
    }

    /**
     * The audio and video receive counts are separate from rxPacketCount, and no code here sums
     * them.
     */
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

    /**
     * A simulcast getter for a type that so far has only encoder fields set returns 0 from that
     * same layer, since both kinds share one object.
     */
    public int getSimulcastPackets(int type) {
        return getOrCreateLayer(type).simulcastPackets;
    }

    @Keep
    public void setSimulcastPackets(int type, int value) {
        getOrCreateLayer(type).simulcastPackets = value;
    }

    public int getSimulcastLostPackets(int type) {
        return getOrCreateLayer(type).simulcastLostPackets;
    }

    @Keep
    public void setSimulcastLostPackets(int type, int value) {
        getOrCreateLayer(type).simulcastLostPackets = value;
    }

    public int getSimulcastRetransmits(int type) {
        return getOrCreateLayer(type).simulcastRetransmits;
    }

    @Keep
    public void setSimulcastRetransmits(int type, int value) {
        getOrCreateLayer(type).simulcastRetransmits = value;
    }

    /**
     * Target and actual bitrate are set separately per layer, and their difference is left to the
     * reader.
     */
    public int getSimulcastTargetBitrate(int type) {
        return getOrCreateLayer(type).simulcastTargetBitrate;
    }

    @Keep
    public void setSimulcastTargetBitrate(int type, int value) {
        getOrCreateLayer(type).simulcastTargetBitrate = value;
    }

    public int getSimulcastActualBitrate(int type) {
        return getOrCreateLayer(type).simulcastActualBitrate;
    }

    @Keep
    public void setSimulcastActualBitrate(int type, int value) {
        getOrCreateLayer(type).simulcastActualBitrate = value;
    }

    public int getSimulcastRtt(int type) {
        return getOrCreateLayer(type).simulcastRtt;
    }

    @Keep
    public void setSimulcastRtt(int type, int value) {
        getOrCreateLayer(type).simulcastRtt = value;
    }

    public int getSimulcastJitter(int type) {
        return getOrCreateLayer(type).simulcastJitter;
    }

    @Keep
    public void setSimulcastJitter(int type, int value) {
        getOrCreateLayer(type).simulcastJitter = value;
    }

    /**
     * Per-layer loss rate is separate from the session-wide txLossRate and rxLossRate values.
     */
    public int getSimulcastLossRate(int type) {
        return getOrCreateLayer(type).simulcastLossRate;
    }

    @Keep
    public void setSimulcastLossRate(int type, int value) {
        getOrCreateLayer(type).simulcastLossRate = value;
    }

    public int getSimulcastFecBitrate(int type) {
        return getOrCreateLayer(type).simulcastFecBitrate;
    }

    @Keep
    public void setSimulcastFecBitrate(int type, int value) {
        getOrCreateLayer(type).simulcastFecBitrate = value;
    }

    /**
     * The per-layer FEC and padding bitrates are apart from paddingSendBitrateKbps, which is a
     * session-wide long with no type.
     */
    public int getSimulcastPaddingBitrate(int type) {
        return getOrCreateLayer(type).simulcastPaddingBitrate;
    }

    @Keep
    public void setSimulcastPaddingBitrate(int type, int value) {
        getOrCreateLayer(type).simulcastPaddingBitrate = value;
    }

    public int getSimulcastNackCount(int type) {
        return getOrCreateLayer(type).simulcastNackCount;
    }

    @Keep
    public void setSimulcastNackCount(int type, int value) {
        getOrCreateLayer(type).simulcastNackCount = value;
    }

    public int getSimulcastPliCount(int type) {
        return getOrCreateLayer(type).simulcastPliCount;
    }

    @Keep
    public void setSimulcastPliCount(int type, int value) {
        // Like the other setters it returns nothing, so a caller cannot tell whether this call
        // created the layer.
        getOrCreateLayer(type).simulcastPliCount = value;
    }
}
