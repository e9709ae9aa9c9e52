/*
 * Wraps one reference-counted native voice engine behind package-level methods. acquire creates
 * the engine on the first reference when asked to, and release hands the last one to a task on the
 * main looper; a ReentrantLock serializes both. Every other method forwards the current handle and
 * its own arguments to a matching native method and returns that result unchanged. Creating the
 * engine takes a Trace reference, and disposing it gives that reference back.
 */
package com.netease.nrtc.voice;

import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.stats.ApmStats;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.internal.AudioNativeCallback;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

class VoiceEngineNative {

    /**
     * Passed to the native create call, so each engine built after a full release gets it too.
     */
    private AudioNativeCallback callback;
    /**
     * Native engine address; 0 means there is no engine, both before the first successful acquire
     * and after the last release.
     */
    private long nativeHandle;

    /**
     * Number of references currently held; acquire undoes its own increment when it fails, and
     * release clamps the count at 0.
     */
    private int refCount = 0;
    /**
     * Guards refCount and nativeHandle in acquire and release only; the forwarding methods read
     * nativeHandle without taking it.
     */
    private ReentrantLock lock = new ReentrantLock();

    VoiceEngineNative(AudioNativeCallback callback) {
        this.callback = callback;
    }

    /**
     * Drops one reference. Going from 1 to 0 schedules disposal and clears nativeHandle. A release
     * with no reference held takes the count to -1, which is reset to 0 so that a later acquire
     * still counts from zero.
     */
    void release() {
        try {
            lock.lock();

            refCount--;
            if (refCount == 0) {
                Trace.logInfo("VoiceEngineNative", "dispose voe");

                long start = System.currentTimeMillis();
                // The handle is captured in the task before nativeHandle is zeroed, so the posted
                // task still receives the old handle while later calls here see 0.
                new Handler(Looper.getMainLooper()).post(new NativeCallTask(this, nativeHandle));
                nativeHandle = 0;

                // This measures only the posting, since the task runs later on the main thread.
                long duration = System.currentTimeMillis() - start;
                Trace.logInfo("VoiceEngineNative", "dispose voe done (" + duration + ")");

            } else if (refCount < 0) {
                refCount = 0;
            }

        } finally {
            lock.unlock();
        }

    }

    /**
     * Adds one reference and reports whether an engine is now available. On the first reference,
     * autoCreate true builds the engine; autoCreate false, or a creation that returns 0, undoes
     * the increment and returns false. For example, acquire(true) creates the engine with count 1,
     * acquire(false) then returns true with count 2, and acquire(false) at count 0 returns false
     * and leaves the count at 0.
     */
    boolean acquire(boolean autoCreate) {
        try {
            lock.lock();

            refCount++;
            if (refCount == 1) {
                if (autoCreate) {
                    Trace.logInfo("VoiceEngineNative", "create voe start");

                    // EngineGlobals.startTime goes to createNative as start, and createNative also
                    // passes EngineGlobals.clientType to create.
                    nativeHandle = createNative(EngineGlobals.startTime);
                    if (nativeHandle != 0) {
                        Trace.logInfo("VoiceEngineNative", "create voe done");
                        return true;
                    }
                    Trace.logInfo("VoiceEngineNative", "create voe error");
                }

                // Undoing the increment keeps the next call on the first-reference path, so that
                // call can try creating the engine again.
                refCount--;
                return false;

            } else if (refCount > 1) {
                // Later references share the existing engine and never create another one.
                return true;
            }
            return false;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes a Trace reference before creating the engine; disposeNative gives it back, or this
     * method does when creation returns 0.
     */
    private long createNative(long start) {
        Trace.acquire();
        long handle = create(callback, start, EngineGlobals.clientType);
        if (handle == 0) {
            Trace.release();
        }
        return handle;
    }

    /**
     * Pairs with createNative: the Trace reference taken there is released after the native engine
     * is disposed.
     */
    private void disposeNative(long voeHandle) {
        dispose(voeHandle);
        Trace.release();
    }

    /**
     * From here on, each method passes the current nativeHandle, so calls made before a successful
     * acquire or after the last release pass 0.
     */
    int initializeEngine(boolean autoStop) {
        return initialize(nativeHandle, autoStop);
    }

    boolean isHighQualityAudioSupported() {
        return isDeviceHighQualityAudioSupported(nativeHandle);
    }

    /**
     * highQuality is passed to the native input-source setting as its enable flag.
     */
    int setInputAudioSource(boolean highQuality) {
        return inputAudioSource(nativeHandle, highQuality);
    }

    int getInputSampleRate() {
        return inputSampleRate(nativeHandle);
    }

    int getInputChannels() {
        return inputChannels(nativeHandle);
    }

    /**
     * Passes captured audio to the engine; all six arguments go to the native call unchanged,
     * including the one named unused.
     */
    int onRecordData(ByteBuffer data, int length, int unused, int channels, int sampleRate, int device) {
        return recordDataIsAvailable(nativeHandle, data, length, unused, channels, sampleRate, device);
    }

    void createChannel2(long chatid) {
        createChannel(nativeHandle, chatid);
    }

    void deleteChannel2(long chatid) {
        deleteChannel(nativeHandle, chatid);
    }

    int startReceivingChannel(long chatid) {
        return startReceiving(nativeHandle, chatid);
    }

    int stopReceivingChannel(long chatid) {
        return stopReceiving(nativeHandle, chatid);
    }

    boolean isPlayingChannel(long chatid) {
        return playing(nativeHandle, chatid);
    }

    int stopSending() {
        return stopSend(nativeHandle);
    }

    int startSending() {
        return startSend(nativeHandle);
    }

    int stopPlayoutChannel(long chatid) {
        return stopPlayoutOnChannel(nativeHandle, chatid);
    }

    int startPlayoutChannel(long chatid) {
        return startPlayoutOnChannel(nativeHandle, chatid);
    }

    int startPlayback() {
        return startPlayout(nativeHandle);
    }

    int stopPlayback() {
        return stopPlayout(nativeHandle);
    }

    void setMuted(boolean mute) {
        setMute(nativeHandle, mute);
    }

    boolean isMuted() {
        return isMute(nativeHandle);
    }

    /**
     * Arguments map by position, and several native names differ: bitDepth arrives as pacSize,
     * kbps as rate, enableLowLatency as enableVad, and jitterMinMs and jitterMaxMs as minDelay and
     * maxDelay.
     */
    void configureSendCodec(short payload, long sampleRateInHz, short channels, short bitDepth,
                            long kbps, boolean enableFec, int packetMs, boolean enableLowLatency,
                            boolean enablePLC, int jitterMinMs, int jitterMaxMs) {
        setSendCodec(nativeHandle, payload, sampleRateInHz, channels, bitDepth, kbps, enableFec, packetMs,
                enableLowLatency, enablePLC, jitterMinMs, jitterMaxMs);
    }

    /**
     * The three query methods return stats objects that are constructed on the native side.
     */
    AudioConfigStats queryAudioConfigStats() {
        return getAudioConfigStats(nativeHandle);
    }

    AudioStats queryAudioStats() {
        return getAudioStats(nativeHandle);
    }

    ApmStats queryApmStats() {
        return getApmStats(nativeHandle);
    }

    /**
     * Hands a recorder's native handle to the engine; the boolean result comes straight from
     * native code.
     */
    boolean registerAvRecordingChannel(long uid, long recorderHandle) {
        return registerAVRecording(nativeHandle, uid, recorderHandle);
    }

    boolean registerAudioRecordingChannel(long recorderHandle, boolean enable) {
        return registerAudioRecording(nativeHandle, recorderHandle, enable);
    }

    void setReportSpeakerEnabled(boolean enable) {
        setReportSpeaker(nativeHandle, enable);
    }

    boolean isSpeakerReportEnabled() {
        return isReportSpeakerEnabled(nativeHandle);
    }

    /**
     * Mixing control: start, stop, pause, resume, seek and the two volume setters each return the
     * native status code as it is.
     */
    int startMixing(String path, boolean recycle, boolean mix, int times, float volume) {
        return startAudioMixing(nativeHandle, path, recycle, mix, times, volume);
    }

    int stopMixing() {
        return stopAudioMixing(nativeHandle);
    }

    int resumeMixing() {
        return resumeAudioMixing(nativeHandle);
    }

    int pauseMixing() {
        return pauseAudioMixing(nativeHandle);
    }

    int setMixingPlaybackVolume(float volume) {
        return setMixingStreamPlaybackVolume(nativeHandle, volume);
    }

    int setMixingSendVolume(float volume) {
        return setMixingStreamSendVolume(nativeHandle, volume);
    }

    int seekMixing(long position) {
        return seekAudioMixing(nativeHandle, position);
    }

    int startCapturedAudioPlayback() {
        return startPlayCapturedAudio(nativeHandle);
    }

    int stopCapturedAudioPlayback() {
        return stopPlayCapturedAudio(nativeHandle);
    }

    int setCapturedAudioPlaybackVolume(float volume) {
        return setPlayCapturedAudioVolume(nativeHandle, volume);
    }

    void notifyAudioRouterChange(int route, boolean inputChanged) {
        notifyAudioRouter(nativeHandle, route, inputChanged);
    }

    int adjustPlaybackVolume(int volume) {
        return adjustPlaybackSignalVolume(nativeHandle, volume);
    }

    /**
     * The caller allocates out, and that same array is passed to the native call; the int result
     * is returned unchanged.
     */
    int queryMixedChannels(long[] out) {
        return getMixedChannels(nativeHandle, out);
    }

    int setExternalMixingStream(boolean send, boolean render) {
        return setExternalAudioMixingStream(nativeHandle, send, render);
    }

    /**
     * Sends caller bytes to the external mixing stream configured by setExternalMixingStream;
     * data, length, sample rate and channels all go through unchanged.
     */
    int pushExternalMixingData(byte[] data, int length, int sampleRate, int channels) {
        return pushExternalAudioMixingStreamData(nativeHandle, data, length, sampleRate, channels);
    }

    int adjustCapturedVolume(int volume) {
        return adjustCapturedSignalVolume(nativeHandle, volume);
    }

    /**
     * The near-end AGC setters here and the far-end ones below call separate native methods that
     * take the same argument shapes.
     */
    int setAgcTargetLevel(int dBfs) {
        return setAgcTargetLeveldBFs(nativeHandle, dBfs);
    }

    int setAgcCompressionGain(int dB) {
        return setAgcCompressionGainDb(nativeHandle, dB);
    }

    int setAgcLimiterEnabled(boolean enable) {
        return setAgcLimiter(nativeHandle, enable);
    }

    int setFarEndAgcTargetLevel(int dBfs) {
        return setFarEndAgcTargetLeveldBFs(nativeHandle, dBfs);
    }

    int setFarEndAgcCompressionGain(int dB) {
        return setFarEndAgcCompressionGainDb(nativeHandle, dB);
    }

    int setFarEndAgcLimiterEnabled(boolean enable) {
        return setFarEndAgcLimiter(nativeHandle, enable);
    }

    int setApmDump(int enable) {
        return setApmDumpFlag(nativeHandle, enable);
    }

    /**
     * The loader object is handed to the native side together with the handle.
     */
    int createEffectPlayer(AudioEffectLoader loader) {
        return createAudioEffectPlayer(nativeHandle, loader);
    }

    int playEffect(int id, int times, boolean sendEnabled, float ratio) {
        return playAudioEffect(nativeHandle, id, times, sendEnabled, ratio);
    }

    int stopEffect(int id) {
        return stopPlayAudioEffect(nativeHandle, id);
    }

    /**
     * Qualifying the call with VoiceEngineNative.this invokes the same instance method that an
     * unqualified call would.
     */
    int setDumpLogFilePath(String path) {
        return VoiceEngineNative.this.setDumpLogPath(nativeHandle, path);
    }

    int setAgcNoiseGateLevel(int level) {
        return VoiceEngineNative.this.setAgcNoiseGate(nativeHandle, level);
    }

    int setAgcFarNoiseGateLevel(int level) {
        return VoiceEngineNative.this.setAgcFarNoiseGate(nativeHandle, level);
    }

    /**
     * Takes an explicit handle instead of reading nativeHandle, so an engine can be disposed after
     * the field has been cleared; it is final, so subclasses cannot override it.
     */
    final void disposeHandle(long handle) {
        disposeNative(handle);
    }

    /**
     * Native entry points; every one except create takes the engine handle as its first argument.
     */
    private native long create(AudioNativeCallback callback, long start, int clientType);

    private native void dispose(long handle);

    private native int recordDataIsAvailable(long handle, ByteBuffer data, int length, int unused, int channels, int sampleRate, int device);

    private native void createChannel(long handle, long chatid);

    private native void deleteChannel(long handle, long chatid);

    private native int startReceiving(long handle, long chatid);

    private native int stopReceiving(long handle, long chatid);

    private native boolean playing(long handle, long chatid);

    private native int stopSend(long handle);

    private native int startSend(long handle);

    private native int stopPlayoutOnChannel(long handle, long chatid);

    private native int startPlayoutOnChannel(long handle, long chatid);

    private native int startPlayout(long handle);

    private native int stopPlayout(long handle);

    private native void setMute(long handle, boolean mute);

    private native boolean isMute(long handle);

    private native void setSendCodec(long handle, short plType, long plFreq, short channels, short pacSize,
                                     long rate, boolean enableFec, int ptime, boolean enableVad,
                                     boolean enablePLC, int minDelay, int maxDelay);

    private native AudioConfigStats getAudioConfigStats(long handle);

    private native AudioStats getAudioStats(long handle);

    private native ApmStats getApmStats(long handle);

    private native boolean registerAVRecording(long handle, long uid, long recorderHandle);

    private native boolean registerAudioRecording(long handle, long recorderHandle, boolean enable);

    private native void setReportSpeaker(long handle, boolean enable);

    private native boolean isReportSpeakerEnabled(long handle);

    private native int startAudioMixing(long handle, String path, boolean recycle, boolean mixplay, int times, float volume);

    private native int stopAudioMixing(long handle);

    private native int resumeAudioMixing(long handle);

    private native int pauseAudioMixing(long handle);

    private native int seekAudioMixing(long handle, long position);

    private native int setMixingStreamPlaybackVolume(long handle, float ratio);

    private native int setMixingStreamSendVolume(long handle, float ratio);

    private native int startPlayCapturedAudio(long handle);

    private native int stopPlayCapturedAudio(long handle);

    private native int setPlayCapturedAudioVolume(long handle, float volume);

    private native void notifyAudioRouter(long handle, int route, boolean inputChanged);

    private native int initialize(long handle, boolean autoStop);

    private native boolean isDeviceHighQualityAudioSupported(long handle);

    private native int inputSampleRate(long handle);

    private native int inputChannels(long handle);

    private native int inputAudioSource(long handle, boolean enable);

    private native int getMixedChannels(long handle, long[] chatids);

    private native int adjustPlaybackSignalVolume(long handle, int level);

    private native int setExternalAudioMixingStream(long handle, boolean send, boolean render);

    private native int pushExternalAudioMixingStreamData(long handle, byte[] data, int length, int sampleRate, int channels);

    private native int adjustCapturedSignalVolume(long handle, int level);

    private native int setAgcTargetLeveldBFs(long handle, int dBfs);

    private native int setAgcCompressionGainDb(long handle, int dB);

    private native int setAgcLimiter(long handle, boolean enable);

    private native int setFarEndAgcTargetLeveldBFs(long handle, int dBfs);

    private native int setFarEndAgcCompressionGainDb(long handle, int dB);

    private native int setFarEndAgcLimiter(long handle, boolean enable);

    private native int setApmDumpFlag(long handle, int enable);

    private native int createAudioEffectPlayer(long handle, AudioEffectLoader loader);

    private native int playAudioEffect(long handle, int id, int times, boolean sendEnabled, float ratio);

    private native int stopPlayAudioEffect(long handle, int id);

    private native int setDumpLogPath(long handle, String path);

    private native int setAgcNoiseGate(long handle, int level);

    private native int setAgcFarNoiseGate(long handle, int level);

}
