/*
 * Keeps one native voice engine handle behind a lock-guarded reference count. acquire creates the
 * native instance on the first reference and release disposes it on the last. Every other instance
 * method forwards to a native call with the stored handle, which is 0 before creation and after
 * disposal. Native code calls the private @Keep methods to hand over outgoing packets, speaker
 * energy reports and mixing events or progress. These are relayed to the NativeCallback given at
 * construction. Trace.attach and Trace.detach bracket the lifetime of each native instance.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Keep;
import com.netease.nrtc.engine.global.EngineGlobals;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

// Reference-counted wrapper around the native voice engine instance.
class VoiceEngineNative {
    /**
     * Guards refCount and the creation and disposal of nativeHandle. The forwarding methods do not
     * take it, so they read nativeHandle unguarded.
     */
    private ReentrantLock lock;
    /**
     * Counts successful acquires. A failed or non-creating first acquire undoes its own increment,
     * and release clamps the count at 0.
     */
    private int refCount;
    /**
     * 0 means no native engine exists. This is the field default before the first successful
     * acquire and is set again after disposal.
     */
    private long nativeHandle;
    private NativeCallback callback;

    void release() {
        try {
            this.lock.lock();
            this.refCount--;
            // Only the transition to zero disposes. Example: with refCount at 0, an extra release
            // drops it to -1, and the branch below puts it back to 0 without a second dispose.
            if (this.refCount == 0) {
                Trace.log("VoiceEngineNative", "dispose voe");
                long start = System.currentTimeMillis();
                disposeNative();
                // Clearing the handle makes any later forwarding call pass 0 instead of the freed
                // native instance.
                this.nativeHandle = 0;
                // Disposal time is logged in milliseconds measured with the wall clock.
                long took = System.currentTimeMillis() - start;
                Trace.log("VoiceEngineNative", "dispose voe done (" + took + ")");
            } else if (this.refCount < 0) {
                this.refCount = 0;
            }
        } finally {
            this.lock.unlock();
        }
    }

    // The first reference creates the native engine, but only when shouldCreate is set.
    boolean acquire(boolean shouldCreate) {
        try {
            this.lock.lock();
            this.refCount++;
            // Only the first reference may create the engine. Later references share the existing
            // handle.
            if (this.refCount == 1) {
                if (shouldCreate) {
                    Trace.log("VoiceEngineNative", "create voe start");
                    // createNative returns 0 when native creation fails. In that case it has
                    // already undone its Trace.attach.
                    this.nativeHandle = createNative(EngineGlobals.appId);
                    if (this.nativeHandle != 0) {
                        Trace.log("VoiceEngineNative", "create voe done");
                        return true;
                    }
                    Trace.log("VoiceEngineNative", "create voe error");
                }
                // This undoes the increment, so the count stays 0 when creation fails or
                // shouldCreate is false. Example: acquire(false) with refCount 0 goes 0 to 1 to 0
                // and returns false.
                this.refCount--;
                return false;
            } else if (this.refCount > 1) {
                // A later reference succeeds whatever shouldCreate says, because the engine
                // created by the first reference is reused.
                return true;
            } else {
                return false;
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * refCount starts at 0 and nativeHandle stays 0 until a creating acquire succeeds. The
     * callback may be null, and each relay method checks for that.
     */
    VoiceEngineNative(NativeCallback callback) {
        this.refCount = 0;
        this.lock = new ReentrantLock();
        this.callback = callback;
    }

    /**
     * Trace.attach comes before native creation and is detached again on failure, so each live
     * native instance holds exactly one attach. disposeNative releases it.
     */
    private long createNative(long appId) {
        Trace.attach();
        long handle = create(appId);
        if (handle == 0) {
            Trace.detach();
        }
        return handle;
    }

    /**
     * The native instance is disposed before Trace.detach, releasing the attach made in
     * createNative. Callers reach this only under the lock with refCount at zero.
     */
    private void disposeNative() {
        dispose(this.nativeHandle);
        Trace.detach();
    }

    /**
     * Passes the high-quality flag to native initialization and returns its status code unchanged.
     */
    int initEngine(boolean highq) {
        return initialize(this.nativeHandle, highq);
    }

    boolean isHighQualityAudioSupported() {
        return isDeviceHighQualityAudioSupported(this.nativeHandle);
    }

    /**
     * The boolean is forwarded as the native input-source choice, and the native status is
     * returned.
     */
    int setInputAudioSource(boolean gipsAecForRecord) {
        return inputAudioSource(this.nativeHandle, gipsAecForRecord);
    }

    int getInputSampleRate() {
        return inputSampleRate(this.nativeHandle);
    }

    int getInputChannels() {
        return inputChannels(this.nativeHandle);
    }

    /**
     * Only length bytes from offset in data are meant for the channel chid, and the timing values
     * and end flag pass straight through. The native result is returned as a boolean.
     */
    boolean deliverPacket(long chid, byte[] data, int offset, int length, long timestamp, int timecursor, boolean endpkt) {
        return receivePacket(this.nativeHandle, chid, data, offset, length, timestamp, timecursor, endpkt);
    }

    void setArqDelayMs(long chid, long arq_delay_ms) {
        setArqDelay(this.nativeHandle, chid, arq_delay_ms);
    }

    long getDecoderSeq(long chid) {
        return getDecSrcSeq(this.nativeHandle, chid);
    }

    /**
     * Captured audio is handed over as a ByteBuffer plus its byte count, sample width, channel
     * count, rate and total delay. The native code interprets these values.
     */
    int onRecordData(ByteBuffer data, int nr_bytes, int sample_by_bytes, int nr_channels, int samples_per_sec, int total_delay_ms) {
        return recordDataIsAvailable(this.nativeHandle, data, nr_bytes, sample_by_bytes, nr_channels, samples_per_sec, total_delay_ms);
    }

    /**
     * Channels are keyed by chid. The same chid is later used for receiving, playout, statistics
     * and removal.
     */
    void addChannel(long chid, int sid, int sche_id) {
        createChannel(this.nativeHandle, chid, sid, sche_id);
    }

    void removeChannel(long chid) {
        deleteChannel(this.nativeHandle, chid);
    }

    int startChannelReceiving(long chid) {
        return startReceiving(this.nativeHandle, chid);
    }

    int stopChannelReceiving(long chid) {
        return stopReceiving(this.nativeHandle, chid);
    }

    boolean isChannelPlaying(long chid) {
        return playing(this.nativeHandle, chid);
    }

    int stopSending() {
        return stopSend(this.nativeHandle);
    }

    int startSending() {
        return startSend(this.nativeHandle);
    }

    int stopChannelPlayout(long chid) {
        return stopPlayoutOnChannel(this.nativeHandle, chid);
    }

    int startChannelPlayout(long chid) {
        return startPlayoutOnChannel(this.nativeHandle, chid);
    }

    int beginPlayout() {
        return startPlayout(this.nativeHandle);
    }

    int endPlayout() {
        return stopPlayout(this.nativeHandle);
    }

    /**
     * Mute state lives in the native engine. isMuted reads it back from there rather than from a
     * Java field.
     */
    void setMuted(boolean muted) {
        setMute(this.nativeHandle, muted);
    }

    boolean isMuted() {
        return isMute(this.nativeHandle);
    }

    void applyCodecRate(long max_rate_bps) {
        setSendCodecRate(this.nativeHandle, max_rate_bps);
    }

    /**
     * All codec parameters go to native code in one call. Nothing is checked on the Java side.
     */
    void configureSendCodec(short codec_id, long bitrate, short channels, short payload_len_ms, long multi_times_rate, boolean pacer, int frame_size, boolean voice_activity_detection, boolean variable_rate, int concurrent_num, int frame_dropper) {
        setSendCodec(this.nativeHandle, codec_id, bitrate, channels, payload_len_ms, multi_times_rate, pacer, frame_size, voice_activity_detection, variable_rate, concurrent_num, frame_dropper);
    }

    /**
     * The stats methods pass a caller-owned object for native code to fill in place. The boolean
     * reports whether native filling succeeded.
     */
    boolean fillJitterStats(long chid, AudioJitterStats info) {
        return getJitterStatistics(this.nativeHandle, chid, info);
    }

    boolean fillReceiverStats(long chid, AudioReceiverStats info) {
        return getAudioReceiverStats(this.nativeHandle, chid, info);
    }

    boolean fillConfigStats(AudioConfigStats info) {
        return getAudioConfigStats(this.nativeHandle, info);
    }

    boolean fillHandlerStats(AudioHandlerStats info) {
        return getAudioHandlerStats(this.nativeHandle, info);
    }

    boolean fillAudioStats(AudioStats info) {
        return getAudioStats(this.nativeHandle, info);
    }

    /**
     * After a successful fill, ApmReportStats.toJson can serialize the filled values.
     */
    boolean fillApmStats(ApmReportStats info) {
        return getApmReportStats(this.nativeHandle, info);
    }

    boolean startAVRecording(long sid, long did) {
        return registerAVRecording(this.nativeHandle, sid, did);
    }

    boolean startAudioRecording(long chid, boolean register) {
        return registerAudioRecording(this.nativeHandle, chid, register);
    }

    void setReportSpeakerEnabled(boolean enabled) {
        setReportSpeaker(this.nativeHandle, enabled);
    }

    boolean isSpeakerReportEnabled() {
        return isReportSpeakerEnabled(this.nativeHandle);
    }

    void setDtxEnabled(boolean enabled) {
        setDtx(this.nativeHandle, enabled);
    }

    void applyOsCategory(int category) {
        setOsCategory(this.nativeHandle, category);
    }

    /**
     * Starts mixing the given file into playback and/or sending as the two flags select. nrelapse
     * and delay go to native code unchanged.
     */
    int startMixing(String file, boolean playback, boolean send, int nrelapse, float delay) {
        return startAudioMixing(this.nativeHandle, file, playback, send, nrelapse, delay);
    }

    int stopMixing() {
        return stopAudioMixing(this.nativeHandle);
    }

    /**
     * resumeMixing and pauseMixing drop the int status their native calls return, unlike the other
     * mixing methods.
     */
    void resumeMixing() {
        resumeAudioMixing(this.nativeHandle);
    }

    void pauseMixing() {
        pauseAudioMixing(this.nativeHandle);
    }

    int setMixingPlaybackVolume(float nvolume) {
        return setMixingStreamPlaybackVolume(this.nativeHandle, nvolume);
    }

    int setMixingSendVolume(float nvolume) {
        return setMixingStreamSendVolume(this.nativeHandle, nvolume);
    }

    int seekMixing(long ms) {
        return seekAudioMixing(this.nativeHandle, ms);
    }

    int startCapturedAudioPlay() {
        return startPlayCapturedAudio(this.nativeHandle);
    }

    int stopCapturedAudioPlay() {
        return stopPlayCapturedAudio(this.nativeHandle);
    }

    int setCapturedAudioVolume(float volume) {
        return setPlayCapturedAudioVolume(this.nativeHandle, volume);
    }

    void notifyRouter(int router) {
        notifyAudioRouter(this.nativeHandle, router);
    }

    int adjustFixedPacketSize(int pktc) {
        return adjustPacketFixedSize(this.nativeHandle, pktc);
    }

    /**
     * The caller's array is filled by native code. The int result is the native return value.
     */
    int queryMixedChannels(long[] mixedList) {
        return getMixedChannels(this.nativeHandle, mixedList);
    }

    int setLossRate(float rate) {
        return setPacketLossRate(this.nativeHandle, rate);
    }

    int setPlaybackVolumeAdjust(int decibel) {
        return adjustPlaybackSignalVolume(this.nativeHandle, decibel);
    }

    int setExternalMixingStream(boolean sync, boolean mix) {
        return setExternalAudioMixingStream(this.nativeHandle, sync, mix);
    }

    /**
     * External mixing data goes to native code with its length, format and sample count. Call
     * setExternalMixingStream first to set the sync and mix options.
     */
    int pushExternalMixingData(byte[] data, int length, int format, int samples) {
        return pushExternalAudioMixingStreamData(this.nativeHandle, data, length, format, samples);
    }

    /**
     * Every native method except create takes the engine handle as its first argument.
     */
    private native boolean isDeviceHighQualityAudioSupported(long handle);

    private native int inputSampleRate(long handle);

    private native int inputChannels(long handle);

    private native int inputAudioSource(long handle, boolean gipsAecForRecord);

    private native int initialize(long handle, boolean highq);

    /**
     * Returns the new native handle, or 0 on failure, as the checks in createNative and acquire
     * rely on.
     */
    private native long create(long appId);

    private native void dispose(long handle);

    private native boolean receivePacket(long handle, long chid, byte[] data, int offset, int length, long timestamp, int timecursor, boolean endpkt);

    private native void setArqDelay(long handle, long chid, long arqDelayMs);

    private native long getDecSrcSeq(long handle, long chid);

    private native int recordDataIsAvailable(long handle, ByteBuffer data, int nrBytes, int sampleByBytes, int nrChannels, int samplesPerSec, int totalDelayMs);

    private native void createChannel(long handle, long chid, int sid, int scheId);

    private native void deleteChannel(long handle, long chid);

    private native int startReceiving(long handle, long chid);

    private native int stopReceiving(long handle, long chid);

    private native boolean playing(long handle, long chid);

    private native int stopSend(long handle);

    private native int startSend(long handle);

    private native int stopPlayoutOnChannel(long handle, long chid);

    private native int startPlayoutOnChannel(long handle, long chid);

    private native int startPlayout(long handle);

    private native int stopPlayout(long handle);

    private native void setMute(long handle, boolean muted);

    private native boolean isMute(long handle);

    private native void setSendCodecRate(long handle, long maxRateBps);

    private native void setSendCodec(long handle, short codecId, long bitrate, short channels, short payloadLenMs, long multiTimesRate, boolean pacer, int frameSize, boolean voiceActivityDetection, boolean variableRate, int concurrentNum, int frameDropper);

    private native boolean getJitterStatistics(long handle, long chid, AudioJitterStats stats);

    private native boolean getAudioReceiverStats(long handle, long chid, AudioReceiverStats stats);

    private native boolean getAudioConfigStats(long handle, AudioConfigStats stats);

    private native boolean getAudioHandlerStats(long handle, AudioHandlerStats stats);

    private native boolean getAudioStats(long handle, AudioStats stats);

    private native boolean getApmReportStats(long handle, ApmReportStats stats);

    private native boolean registerAVRecording(long handle, long sid, long did);

    private native boolean registerAudioRecording(long handle, long chid, boolean register);

    private native void setReportSpeaker(long handle, boolean enabled);

    private native boolean isReportSpeakerEnabled(long handle);

    private native void setDtx(long handle, boolean enabled);

    private native void setOsCategory(long handle, int category);

    private native int startAudioMixing(long handle, String file, boolean playback, boolean send, int nrelapse, float delay);

    private native int stopAudioMixing(long handle);

    private native int resumeAudioMixing(long handle);

    private native int pauseAudioMixing(long handle);

    private native int seekAudioMixing(long handle, long ms);

    private native int setMixingStreamPlaybackVolume(long handle, float volume);

    private native int setMixingStreamSendVolume(long handle, float volume);

    private native int startPlayCapturedAudio(long handle);

    private native int stopPlayCapturedAudio(long handle);

    private native int setPlayCapturedAudioVolume(long handle, float volume);

    private native void notifyAudioRouter(long handle, int router);

    private native int adjustPacketFixedSize(long handle, int pktc);

    private native int getMixedChannels(long handle, long[] mixedList);

    private native int setPacketLossRate(long handle, float rate);

    private native int adjustPlaybackSignalVolume(long handle, int decibel);

    private native int setExternalAudioMixingStream(long handle, boolean sync, boolean mix);

    private native int pushExternalAudioMixingStreamData(long handle, byte[] data, int length, int format, int samples);

    // The following methods are invoked from native code.
    @Keep
    private void sendPacket(byte[] data, int length, int flags) {
        // With no callback, packets from native code are silently dropped. The same holds for the
        // other relay methods below.
        if (this.callback != null) {
            this.callback.onPacket(data, length, flags);
        }
    }

    @Keep
    private void onReportSpeaker(int event, long[] chids, int[] energys, int max) {
        if (this.callback != null) {
            this.callback.onSpeakerReport(event, chids, energys, max);
        }
    }

    @Keep
    private void onAudioMixingEvent(int event) {
        if (this.callback != null) {
            this.callback.onMixingEvent(event);
        }
    }

    @Keep
    private void onAudioMixingProgress(long current, long duration) {
        if (this.callback != null) {
            this.callback.onMixingProgress(current, duration);
        }
    }

    /**
     * Implemented by the owner of this wrapper to receive what the native engine emits through the
     * relay methods above.
     */
    interface NativeCallback {
        void onMixingEvent(int event);

        void onMixingProgress(long current, long duration);

        void onPacket(byte[] data, int length, int flags);

        void onSpeakerReport(int event, long[] chids, int[] energys, int max);
    }
}
