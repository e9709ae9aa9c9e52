/*
 * Wraps a single native voice-engine instance behind a lock-guarded reference count. Only
 * acquire(true) creates the native engine and starts tracing. acquire(false) merely adds a
 * reference to an existing engine. Each successful acquire needs one matching release, and the
 * last release disposes the engine and zeroes nativeHandle. Native code reports packets, active
 * speakers and mixing events through private methods that forward to the Callback given at
 * construction.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.KeepAnnotation;
import com.netease.nrtc.engine.core.EngineClock;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class VoiceEngineNative {
    private Callback listener;
    /**
     * Zero whenever no native engine exists, and valid only while a reference is held.
     */
    public long nativeHandle;
    /**
     * Count of successful acquires not yet released; release never leaves it negative.
     */
    private int refCount = 0;
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Implemented by VoiceEngine to receive what the native engine reports.
     */
    interface Callback {

        void onPacket(byte[] buffer, int offset, int length);

        void onReportSpeaker2(int speakNums, long[] speakers, int[] energies, int vad);

        void onAudioMixingEvent2(int event);

        void onAudioMixingProgress2(long currentUs, long totalUs);
    }

    VoiceEngineNative(Callback listener) {
        this.listener = listener;
    }

    /**
     * Example at refCount 0: acquire(false) raises the count to 1, finds no engine, restores 0 and
     * returns false. acquire(true) instead calls create; it keeps the reference on a non-zero
     * handle, or restores 0, stops Trace and returns false on 0. At refCount 1 or more, any call
     * just adds a reference and returns true, whatever alwaysCreate is.
     */
    public final boolean acquire(boolean alwaysCreate) {
        try {
            lock.lock();
            refCount++;
            if (refCount == 1) {
                if (alwaysCreate) {
                    Trace.info("VoiceEngineNative", "create voe start");
                    long startTime = EngineClock.startTimeMs;
                    Trace.start();
                    nativeHandle = create(startTime);

                    if (nativeHandle != 0) {
                        Trace.info("VoiceEngineNative", "create voe done");
                        return true;
                    } else {
                        Trace.info("VoiceEngineNative", "create voe error");
                        Trace.stop();
                    }
                }
                refCount--;
                return false;
            } else if (refCount > 1) {
                return true;
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Calling this after a failed acquire would drop another holder's reference, which is why
     * callers release only on true. Reaching zero disposes the engine, and a count below zero is
     * reset to 0.
     */
    public final void release() {
        try {
            lock.lock();
            refCount--;
            if (refCount == 0) {
                Trace.info("VoiceEngineNative", "dispose voe");
                long start = System.currentTimeMillis();
                dispose(nativeHandle);
                Trace.stop();
                nativeHandle = 0;
                long cost = System.currentTimeMillis() - start;
                Trace.info("VoiceEngineNative", "dispose voe done (" + cost + ")");
            } else if (refCount < 0) {
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    private native long create(long startTimeMs);

    private native void dispose(long handle);

    /**
     * length is the byte count read from the buffer's start; the Sender passes
     * samplesPerChannel*channels*2.
     */
    native int recordDataIsAvailable(long handle, ByteBuffer buffer, int length, int av, int channel, int sampleRate, int audioProcEnabled);

    native void createChannel(long handle, long channelId, int uid, int destUid);

    native void deleteChannel(long handle, long channelId);

    native int startSend(long handle);

    native int stopSend(long handle);

    native int startReceiving(long handle, long channelId);

    native int stopReceiving(long handle, long channelId);

    public native boolean receivePacket(long handle, long channelId, byte[] data, int offset, int length, long ts, int seqnum);

    /**
     * The argument goes to native as the channel id and the engine handle comes from nativeHandle,
     * so callers must hold a reference, as with startChannelPlayout.
     */
    public final int stopChannelPlayout(long handle) {
        return stopPlayoutOnChannel(nativeHandle, handle);
    }

    public final int startChannelPlayout(long handle) {
        return startPlayoutOnChannel(nativeHandle, handle);
    }

    private native int startPlayoutOnChannel(long handle, long channelId);

    private native int stopPlayoutOnChannel(long handle, long channelId);

    public native int startPlayout(long nativeHandle);

    public native int stopPlayout(long nativeHandle);

    native boolean playing(long handle, long channelId);

    native void setMute(long handle, boolean mute);

    public native boolean isMute(long handle);

    public native void setSendCodecRate(long handle, long rate);

    public native void setSendCodec(long handle, short channels, long channel, short uid, short destUid, long ssrc, boolean fec,
            int samples, boolean duplicate, boolean micMute, int type, int payloadSize);

    public native boolean getJitterStatistics(long handle, long channelId, AudioJitterStats stats);

    public native boolean getAudioReceiverStats(long handle, long channelId, AudioReceiverStats stats);

    public native boolean getAudioConfigStats(long handle, AudioConfigStats stats);

    public native boolean getAudioHandlerStats(long handle, AudioHandlerStats stats);

    public native boolean getAudioStats(long handle, AudioStats stats);

    native boolean registerAVRecording(long handle, long channelId, long udp);

    public native boolean registerAudioRecording(long handle, long channelId, boolean enable);

    public native void setDtx(long handle, boolean enable);

    public native void setReportSpeaker(long handle, boolean enable);

    public native boolean isReportSpeakerEnabled(long handle);

    public native void setOsCategory(long handle, int category);

    /**
     * These four private methods are kept by annotation and form the native layer's way back into
     * Java. Each one drops the report when no listener is set.
     */
    @KeepAnnotation
    private void sendPacket(byte[] buffer, int offset, int length) {
        if (listener != null) {
            listener.onPacket(buffer, offset, length);
        }
    }

    @KeepAnnotation
    private void onReportSpeaker(int speakNums, long[] speakers, int[] energies, int vad) {
        if (listener != null) {
            listener.onReportSpeaker2(speakNums, speakers, energies, vad);
        }
    }

    @KeepAnnotation
    private void onAudioMixingEvent(int event) {
        if (listener != null) {
            listener.onAudioMixingEvent2(event);
        }
    }

    @KeepAnnotation
    private void onAudioMixingProgress(long currentUs, long totalUs) {
        if (listener != null) {
            listener.onAudioMixingProgress2(currentUs, totalUs);
        }
    }

    public native int startAudioMixing(long handle, String filename, boolean loopback, boolean replace, int cycles, float playbackVolume);

    public native int stopAudioMixing(long handle);

    public native int resumeAudioMixing(long handle);

    public native int pauseAudioMixing(long handle);

    public native int seekAudioMixing(long handle, long pos);

    public native int setMixingStreamPlaybackVolume(long handle, float volume);

    public native int setMixingStreamSendVolume(long handle, float volume);

    public native int startPlayCapturedAudio(long handle);

    public native int stopPlayCapturedAudio(long handle);

    public native int setPlayCapturedAudioVolume(long handle, float volume);

    public native void notifyAudioRouter(long handle, int routerType);

    native int initialize(long handle, boolean useOpenSles);

    public native int adjustPacketFixedSize(long handle, int fixedPackSize);

    public native boolean isDeviceHighQualityAudioSupported(long handle);

    native int inputSampleRate(long handle);

    native int inputChannels(long handle);

    native int inputAudioSource(long handle, boolean isBluetoothHeadsetOn);

    public native int getMixedChannels(long handle, long[] uids);

    public native int setPacketLossRate(long handle, float pl);

    public native int adjustPlaybackSignalVolume(long handle, int volume);
}
