/*
 * Bridges the Java audio layer and the native voice engine. Nearly every method takes a reference
 * with acquire(false), which succeeds only once the native engine exists, then calls the native
 * method with its handle and releases. When acquire fails, the method returns its default. Capture
 * flows from a Sender's recorder through onAudioData and an optional listener hook into the native
 * engine. Native reports come back through onPacket and the speaker and mixing callbacks to the
 * EngineCallback and VoiceEventListener. senderLock guards ready and sender together.
 */
package com.netease.nrtc.voice;

import android.content.Context;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.core.EngineCallback;
import com.netease.nrtc.engine.core.EngineClock;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.voice.device.audio.AudioRecordSource;
import com.netease.nrtc.voice.device.audio.MockAudioRecorder;
import com.netease.nrtc.voice.device.AudioRecorder;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JNI音频设备处理
 */
public final class VoiceEngine implements VoiceEngineNative.Callback,
        AudioRecorder.AudioRecorderListener {

    VoiceEventListener voiceListener;
    public VoiceEngineNative engine;
    /**
     * 伴音混音进度状态
     */
    public AudioMixing audioMixing = new AudioMixing();
    Context context;
    private EngineCallback callback;

    /**
     * Passed as the test-mode flag whenever a Sender is built, and required to be true for
     * externally fed frames in sendRecordedFrame. It is read and written under senderLock.
     */
    private boolean ready = false;
    public Sender sender = null;
    private final Object senderLock = new Object();

    // capture control
    public AtomicBoolean captureEnabled = new AtomicBoolean(false);

    /**
     * Keeps the application context and unmutes the microphone through AudioRecorder's static
     * setter on each construction. ready starts false, so a Sender built before setReady uses the
     * real recorder.
     */
    public VoiceEngine(Context context, EngineCallback callback, VoiceEventListener listener) {
        this.context = context.getApplicationContext();
        this.engine = new VoiceEngineNative(this);
        this.callback = callback;
        this.voiceListener = listener;
        this.ready = false;
        AudioRecorder.setMicrophoneMute2(false);
    }

    /**
     * Returns true only if the native engine already exists, since acquire(false) never creates
     * it, and its initialize returns 0.
     */
    public final boolean initialize2(boolean disableSles) {
        boolean result = false;
        if (engine.acquire(false)) {
            result = engine.initialize(engine.nativeHandle, disableSles) == 0;
            engine.release();
        }
        return result;
    }

    final int getInputSampleRate() {
        // Fallback of 16000 Hz when the native engine is unavailable; getInputChannels likewise
        // falls back to mono.
        int result = 16000;
        if (engine.acquire(false)) {
            result = engine.inputSampleRate(engine.nativeHandle);
            engine.release();
        }
        return result;
    }

    final int getInputChannels() {
        int result = 1;
        if (engine.acquire(false)) {
            result = engine.inputChannels(engine.nativeHandle);
            engine.release();
        }
        return result;
    }

    /**
     * The Bluetooth flag is forwarded to the native engine, which picks the source; Sender.start
     * passes mode == 1 here.
     */
    final int getInputAudioSource(boolean isBluetoothHeadsetOn) {
        int result = 7; // MediaRecorder.AudioSource.VOICE_COMMUNICATION
        if (engine.acquire(false)) {
            result = engine.inputAudioSource(engine.nativeHandle, isBluetoothHeadsetOn);
            engine.release();
        }
        return result;
    }

    /**
     * Takes effect on the next Sender construction and in sendRecordedFrame; an existing sender
     * keeps the recorder it was built with.
     */
    public final boolean setReady(boolean ready) {
        synchronized (senderLock) {
            this.ready = ready;
        }
        return true;
    }

    public final  boolean isReady() {
        synchronized (senderLock) {
            return this.ready;
        }
    }

    /**
     * An existing sender is reused even if it was built with another mode or ready value, so mode
     * only matters when none exists. A running sender makes this return false without touching the
     * native engine. Native sending starts before capture, and capture is not started when native
     * startSend fails.
     */
    public final boolean startSend2(int mode) {
        boolean result = false;
        synchronized (senderLock) {
            if (sender == null) {
                sender = new Sender(ready, mode);
            }
            if (sender.running.get()) {
                Trace.info("VoiceEngine", "sender is already running");
                return false;
            }
            if (engine.acquire(false)) {
                result = engine.startSend(engine.nativeHandle) == 0;
                engine.release();
            }
            if (result) {
                result = sender.start();
            }
            return result;
        }
    }

    /**
     * Allowed only while ready is false, so the replacement sender always uses the real recorder.
     * A matching mode returns true without change. A non-running sender is simply replaced, and
     * true is returned whatever the replacement's start returns.
     */
    public final boolean changeSendMode(int mode) {
        synchronized (senderLock) {
            if (sender == null || ready) {
                Trace.info("VoiceEngine", "sender is null");
                return false;
            }

            if (sender.mode == mode) {
                Trace.info("VoiceEngine", "sender is already mode: " + mode);
                return true;
            }

            if (sender.running.get()) {
                sender.stop();
                sender = null;
            }
            sender = new Sender(ready, mode);
            sender.start();
            return true;
        }
    }

    /**
     * Stops capture under senderLock but calls native stopSend outside it. Native sending is
     * stopped even when no sender was running, and the result reflects only the native call.
     */
    public final boolean stopSend2() {
        boolean result = false;
        synchronized (senderLock) {
            if (sender != null && sender.running.get()) {
                sender.stop();
                sender = null;
            }
        }
        if (engine.acquire(false)) {
            result = engine.stopSend(engine.nativeHandle) == 0;
            engine.release();
        }
        return result;
    }

    /**
     * The handle goes to native as the channel id; true only when the native call returns 0, as in
     * stopReceiving2.
     */
    public final boolean startReceiving2(long handle) {
        boolean result = false;
        if (engine.acquire(false)) {
            result = engine.startReceiving(engine.nativeHandle, handle) == 0;
            engine.release();
        }
        return result;
    }

    public final boolean stopReceiving2(long handle) {
        boolean result = false;
        if (engine.acquire(false)) {
            result = engine.stopReceiving(engine.nativeHandle, handle) == 0;
            engine.release();
        }
        return result;
    }

    /**
     * uid is passed to the native query as the channel id.
     */
    public final boolean isPlaying(long uid) {
        boolean result = false;
        if (engine.acquire(false)) {
            result = engine.playing(engine.nativeHandle, uid);
            engine.release();
        }
        return result;
    }

    public final void createChannel2(long handle, int uid, int destUid) {
        if (engine.acquire(false)) {
            engine.createChannel(engine.nativeHandle, handle, uid, destUid);
            engine.release();
        }
    }

    public final void deleteChannel2(long channelId) {
        if (engine.acquire(false)) {
            engine.deleteChannel(engine.nativeHandle, channelId);
            engine.release();
        }
    }

    /**
     * Unlike the other wrappers, any non-negative native result counts as success, and the engine
     * handle is supplied inside VoiceEngineNative.
     */
    public final boolean startPlayout2(long channelId) {
        boolean result = false;
        if (engine.acquire(false)) {
            result = engine.startChannelPlayout(channelId) >= 0;
            engine.release();
        }
        return result;
    }

    public final void setMute2(boolean muted) {
        if (engine.acquire(false)) {
            engine.setMute(engine.nativeHandle, muted);
            engine.release();
        }
    }

    public final boolean registerAVRecording2(long channelId, long udp) {
        boolean result = false;
        if (engine.acquire(false)) {
            result = engine.registerAVRecording(engine.nativeHandle, channelId, udp);
            engine.release();
        }
        return result;
    }

    /**
     * Entry point for frames supplied from outside rather than recorded. It returns -700 unless
     * ready, -501 with no sender or capturer, and -500 when the sender is stopped; otherwise it
     * returns the capturer's feedAudioData result. Holding senderLock keeps the sender from being
     * swapped during the call.
     */
    public final int sendRecordedFrame(byte[] data, int len, int sampleRate, int channels, int av, boolean muted) {
        synchronized (senderLock) {
            if (!ready) {
                return -700;
            }
            final Sender sender = this.sender;
            if (sender == null) {
                return -501;
            }
            if (!sender.running.get()) {
                return -500;
            }
            return sender.capturer != null ? sender.capturer.feedAudioData(data, len, sampleRate, channels, av, muted) : -501;
        }
    }

    @Override
    public final void onPacket(byte[] buffer, int offset, int length) {
        if (this.callback != null) {
            callback.onPacket(buffer, offset, length);
        }
    }

    @Override
    public final void onReportSpeaker2(int speakNums, long[] speakers, int[] energies, int vad) {
        if (voiceListener != null) {
            voiceListener.onReportSpeaker(speakNums, speakers, energies, vad);
        }
    }

    @Override
    public final void onAudioMixingEvent2(int event) {
        if (voiceListener != null) {
            voiceListener.onMixingEvent(event);
        }
    }

    /**
     * Tracks progress only while mixing.started is true. Any change in position or duration sets
     * progressChanged, which stays set until reported. A report goes out once more than 300 ms
     * have passed since the last one, measured from EngineClock.startTimeMs. Example: last report
     * at 1000 and a change at 1250 waits, since 250 is not over 300; the next callback at 1310
     * reports and stores 1310. The listener receives the shared AudioMixing object itself.
     */
    @Override
    public final void onAudioMixingProgress2(long currentUs, long durationUs) {
        boolean notify = false;
        AudioMixing mixing = this.audioMixing;
        if (mixing.started) {
            boolean changed = mixing.currentUs != currentUs || mixing.durationUs != durationUs;
            mixing.currentUs = currentUs;
            mixing.durationUs = durationUs;
            mixing.progressChanged |= changed;
            // changed progress is reported at most once every 300 ms
            int elapsed = (int) (SystemClock.elapsedRealtime() - EngineClock.startTimeMs);
            notify = mixing.progressChanged && elapsed - mixing.lastReportMs > 300L;
            if (notify) {
                mixing.lastReportMs = elapsed;
                mixing.progressChanged = false;
            }
        }
        if (voiceListener != null && notify) {
            voiceListener.onAudioMixingState(audioMixing);
        }
    }

    /**
     * Native status strings map to event codes: 1 opening, 2 info, 3 error, 4 closed, 5 opened.
     */
    @Override
    public final void onInfo(String info) {
        if (voiceListener != null) {
            voiceListener.onEvent(2, info);
        }
    }

    @Override
    public final void onError(String error) {
        if (voiceListener != null) {
            voiceListener.onEvent(3, error);
        }
    }

    @Override
    public final void onStarting() {
        if (voiceListener != null) {
            voiceListener.onEvent(1, "opening");
        }
    }

    @Override
    public final void onStopped() {
        if (voiceListener != null) {
            voiceListener.onEvent(4, "closed");
        }
    }

    @Override
    public final void onStarted() {
        if (voiceListener != null) {
            voiceListener.onEvent(5, "opened");
        }
    }

    /**
     * Owns one capture session: a recorder chosen at construction, a running flag, and a direct
     * buffer and AudioFrame reused by every onAudioData call.
     */
    public final class Sender implements AudioRecorder.AudioDataCallback {

        final int mode;

        AudioRecorder capturer;
        AtomicBoolean running = new AtomicBoolean(false);
        private AudioFrame frame = new AudioFrame();
        private ByteBuffer buffer = null;
        private boolean firstFrame = true;

        /**
         * testMode selects MockAudioRecorder over AudioRecordSource; the one-byte buffer is a
         * placeholder that onAudioData grows on first use.
         */
        Sender(boolean testMode, int mode) {
            this.mode = mode;
            this.buffer = ByteBuffer.allocateDirect(1);
            this.capturer = testMode ? new MockAudioRecorder(this, outer()) : new AudioRecordSource(context, this, outer());
        }

        /**
         * Returns true if already running. The flag is claimed by compareAndSet first, so only one
         * concurrent caller starts the recorder. It is cleared again when there is no capturer or
         * startRecording fails. Mode 1 becomes the Bluetooth-headset flag when choosing the audio
         * source.
         */
        public final boolean start() {
            if (running.compareAndSet(false, true)) {
                if (capturer != null
                        && capturer.startRecording(getInputAudioSource(mode == 1),
                        getInputSampleRate(), getInputChannels())) {
                    return true;
                }
                running.set(false);
                return false;
            }
            return true;
        }

        /**
         * Only the call that flips running from true to false stops the recorder, so repeated
         * stops do nothing further.
         */
        public final void stop() {
            if (running.compareAndSet(true, false)) {
                if (capturer != null) {
                    capturer.stopRecording();
                }
            }
        }

        /**
         * Returns -500 when stopped, -600 for oversized buffers, and otherwise 0, even when the
         * native engine is unavailable and the frame is dropped.
         */
        @Override
        public final int onAudioData(byte[] data, int len, int sampleRate, int channels) {
            if (!running.get()) {
                return -500;
            }

            // each recorded buffer should be below 100ms
            if (len * 1000 / (sampleRate * channels << 1) > 100) {
                // Duration in ms is len*1000 divided by bytes per second; * binds before <<. At
                // 16000 Hz mono, 3200 bytes is exactly 100 ms and passes, while 3232 bytes gives
                // 101 and is rejected.
                return -600;
            }

            if (firstFrame) {
                Trace.info("VoiceEngine", "onFirstAudioFrameCaptured: len:" + len + ", sampleRate:" + sampleRate + ", channels:" + channels);
                firstFrame = false;
            }

            // Grows only when too small, and clear resets the position so put copies from index 0.
            // A direct buffer lets the native side read the bytes.
            if (buffer.capacity() < len) {
                buffer = ByteBuffer.allocateDirect(len);
            }
            buffer.clear();
            buffer.put(data, 0, len);
            // Number of 16-bit samples per channel contained in len bytes.
            int size = len / (2 * channels);

            // audio data listener start
            if (outer().captureEnabled.get() && voiceListener != null) {
                // The listener sees the same buffer, so in-place edits reach the native engine; a
                // replaced frame.data is ignored because buffer is what gets sent. Example: 640
                // bytes of stereo gives 160 samples per channel.
                frame.data = buffer;
                frame.channels = channels;
                frame.bytesPerSample = 2;
                frame.samplesPerChannel = size;
                frame.samplesPerSec = sampleRate;
                frame.renderTimeMs = 0;
                // When the hook returns true, its rate, sample count and channels replace the
                // recorded ones, and the length sent becomes samplesPerChannel*channels*2 bytes.
                if (voiceListener.processCapturedFrame(frame)) {
                    sampleRate = frame.samplesPerSec;
                    size =  frame.samplesPerChannel;
                    channels = frame.channels;
                }
            }
            // audio data listener end

            if (outer().engine.acquire(false)) {
                // release runs in finally so a native exception cannot leave the reference count
                // raised.
                try {
                    outer().engine.recordDataIsAvailable(outer().engine.nativeHandle, buffer, (size * channels) << 1, 0, channels, sampleRate, 0);
                } finally {
                    outer().engine.release();
                }
            }
            return 0;
        }

        private VoiceEngine outer() {
            return VoiceEngine.this;
        }
    }
}
