package com.netease.nrtc.voice;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.AudioFrameHandler;
import com.netease.nrtc.reporter.apm.ApmStatsReporter;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.stats.ApmStats;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.voice.codec.AudioCodecSettings;
import com.netease.nrtc.voice.device.AudioDeviceHelper;
import com.netease.nrtc.voice.device.AudioRecorder;
import com.netease.nrtc.voice.device.AudioRecorderFactory;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.nrtc.voice.internal.AudioNativeCallback;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bridges the native voice engine and the audio recorder. Each engine call is wrapped in
 * acquire/release, and when acquire fails the call is skipped and a default result is returned.
 */
public class VoiceEngine implements AudioRecorder.StateListener, AudioNativeCallback {
    private static final String TAG = "VoiceEngine";
    private CaptureSender sender;
    private VoiceEngineNative engine;
    private Context appContext;

    private AudioFrameHandler frameSink;
    private AudioEventListener callback;
    private AtomicBoolean frameFilterEnabled;
    private AudioCodecSettings lastConfig;
    private AudioMixing audioMixing = new AudioMixing();

    private final Object lock = new Object();

    private boolean externalAudioSource;

    private String resourcePath;

    /**
     * Owns one recorder for one capture session. It is reused until stopCapture drops it, and a
     * new one is built on the next startCapture.
     */
    class CaptureSender implements AudioRecorder.DataCallback {
        private AudioRecorder recorder;
        private AtomicBoolean started = new AtomicBoolean(false);
        private final int captureMode;
        private AudioFrame frame = new AudioFrame();
        private boolean firstFrameCaptured = false;

        CaptureSender(boolean fileOrExternalCapture, int captureMode) {
            this.captureMode = captureMode;
            recorder = AudioRecorderFactory.create(VoiceEngine.this.appContext, this, VoiceEngine.this, fileOrExternalCapture);
        }

        /**
         * Only the first call after a stop opens the recorder. Later calls return true without
         * touching it. A null recorder makes the first call return false.
         */
        public boolean start() {
            if (started.compareAndSet(false, true)) {
                return recorder != null && recorder.start(VoiceEngine.this.getDeviceFlags(captureMode == 1),
                        VoiceEngine.this.getSampleRate(), VoiceEngine.this.getChannelCount());
            }
            return true;
        }

        private void stop() {
            // Resetting firstFrameCaptured lets the next session log its own first frame.
            if (started.compareAndSet(true, false) && recorder != null) {
                recorder.stop();
                firstFrameCaptured = false;
            }
        }

        /**
         * A stopped sender is left stopped and returns false, so a device change never starts
         * capture on its own.
         */
        public boolean restart() {
            Trace.logInfoWithId(TAG, -99999L, "restart audio input device");
            if (isRunning()) {
                stop();
                return start();
            }
            return false;
        }

        public boolean isRunning() {
            return started.get();
        }

        /**
         * One AudioFrame and its buffer are reused for every callback. Each frame overwrites the
         * previous data.
         */
        private void deliverFrame(byte[] data, int length, int channels, int sampleRate) {
            if (!firstFrameCaptured) {
                Trace.logInfoWithId(TAG, -99998L,
                        "onFirstAudioFrameCaptured: len:" + length + ", sampleRate:" + sampleRate + ", channels:" + channels);
                firstFrameCaptured = true;
            }
            ByteBuffer buffer = frame.getData();
            buffer.clear();
            buffer.put(data, 0, length);
            frame.setSamplesPerSec(sampleRate);
            // This takes 16-bit samples, so 640 bytes gives 320.
            frame.setSamplesPerChannel(length / 2);
            frame.setChannels(channels);
            // the listener may drop the frame when filtering is enabled
            if (VoiceEngine.this.frameFilterEnabled.get() && VoiceEngine.this.callback != null
                    && !VoiceEngine.this.callback.onAudioFrameFilter(frame)) {
                return;
            }
            // If the engine cannot be acquired, the frame is dropped without notice.
            if (VoiceEngine.this.engine.acquire(false)) {
                try {
                    // Length, channels and rate are read back from the frame after the filter
                    // runs, so edits the filter makes to the frame are what get sent. The byte
                    // count is samplesPerChannel * 2, which drops an odd trailing byte.
                    VoiceEngine.this.engine.sendCapturedData(buffer, frame.getSamplesPerChannel() * 2, 0,
                            frame.getChannels(), frame.getSamplesPerSec(), 0);
                } finally {
                    VoiceEngine.this.engine.release();
                }
            }
        }

        @Override
        public int onAudioData(byte[] data, int length, int sampleRate, int channels, long timestamp) {
            // Frames that arrive after stop get -500 and are not forwarded.
            if (!started.get()) {
                return -500;
            }
            // reject frames longer than 100 ms
            if (length * 1000 / (sampleRate * channels * 2) > 100) {
                return -600;
            }
            deliverFrame(data, length, channels, sampleRate);
            return 0;
        }

        /**
         * Returns -500 when not started and -501 without a recorder. Otherwise it returns the
         * recorder's own result.
         */
        public int pushExternalData(byte[] data, int length, int sampleRate, int channels, int bytesPerSample, boolean blocking) {
            if (!started.get()) {
                return -500;
            }
            if (recorder != null) {
                return recorder.pushExternalData(data, length, sampleRate, channels, bytesPerSample, blocking);
            }
            return -501;
        }
    }

    public VoiceEngine(Context context, AudioFrameHandler sink, AudioEventListener callback, String resourcePath) {
        this.externalAudioSource = false;
        this.sender = null;
        this.frameFilterEnabled = new AtomicBoolean(false);
        this.appContext = context.getApplicationContext();
        this.engine = new VoiceEngineNative(this);
        this.frameSink = sink;
        this.callback = callback;
        this.resourcePath = resourcePath;
        // The mute is set through a static call, so every new engine starts with the microphone
        // unmuted.
        AudioRecorder.setMicrophoneMute(false);
    }

    /**
     * Acquires the native engine and applies the resource path.
     *
     * @return success or not
     */
    public boolean initialize() {
        boolean result = false;
        // This acquire(true) is never released here. The release in dispose balances it.
        if (engine.acquire(true)) {
            result = true;

            setResourcePath();
        }
        return result;
    }

    private void setResourcePath() {
        // A null or empty path leaves the native dump path unchanged.
        if (!TextUtils.isEmpty(resourcePath)) {
            if (engine.acquire(false)) {
                engine.setDumpLogFilePath(resourcePath + "/");
                engine.release();
            }
        }
    }

    public void dispose() {
        Trace.logInfo(TAG, "dispose start");
        // Capture stops before the final release so no further frames reach sendCapturedData. The
        // sender field is not cleared.
        if (sender != null) {
            sender.stop();
            Trace.logInfo(TAG, "dispose sender done.");
        }
        engine.release();
        Trace.logInfo(TAG, "dispose engine done.");
    }

    public boolean setCaptureEnabled(boolean captureEnabled) {
        boolean result = false;
        if (engine.acquire(false)) {
            int ret = engine.initializeEngine(captureEnabled);
            if (ret == 0) {
                result = true;
            }
            engine.release();
        }
        return result;
    }

    public boolean isRecording() {
        boolean result = false;
        if (engine.acquire(false)) {
            result = engine.isHighQualityAudioSupported();
            engine.release();
        }
        return result;
    }

    private int getSampleRate() {
        // The fallback defaults of 16000 Hz, mono and flags 7 apply only when the engine cannot be
        // acquired.
        int result = 16000;
        if (engine.acquire(false)) {
            result = engine.getInputSampleRate();
            engine.release();
        }
        return result;
    }

    private int getChannelCount() {
        int result = 1;
        if (engine.acquire(false)) {
            result = engine.getInputChannels();
            engine.release();
        }
        return result;
    }

    private int getDeviceFlags(boolean currentIsRecording) {
        int result = 7;
        if (engine.acquire(false)) {
            result = engine.setInputAudioSource(currentIsRecording);
            engine.release();
        }
        return result;
    }

    public void setConfig(AudioCodecSettings config) {
        if (engine.acquire(false)) {
            // lastConfig is updated only when the engine accepted the call.
            lastConfig = config;
            engine.configureSendCodec(
                    config.codecType,
                    config.bitrate,
                    config.channels,
                    config.frameSize,
                    config.ssrc,
                    config.enableDtx,
                    config.complexity,
                    config.enableFec,
                    config.enableVad,
                    config.bandwidth,
                    config.packetLossRate);
            engine.release();
        }
    }

    public void reportApmStats() {
        if (engine.acquire(false)) {
            ApmStats stats = engine.queryApmStats();
            // The engine is released before reporting, so it is not held while the reporter runs.
            engine.release();
            if (stats != null) {
                new ApmStatsReporter(appContext, stats).report();
            }
        }
    }

    /**
     * Takes effect only when the next CaptureSender is built, which happens after a stopCapture.
     * Always returns true.
     */
    public boolean setExternalAudioSource(boolean external) {
        Trace.logInfo(TAG, "setExternalAudioSource: " + external);
        synchronized (lock) {
            this.externalAudioSource = external;
        }
        return true;
    }

    public boolean isExternalAudioSource() {
        synchronized (lock) {
            return this.externalAudioSource;
        }
    }

    public boolean startCapture(int captureMode, AudioCodecSettings config) {
        boolean ret = false;
        synchronized (lock) {
            // The codec config is applied on every call, even when capture is already running.
            setConfig(config);
            if (sender == null) {
                sender = new CaptureSender(externalAudioSource, captureMode);
            }
            if (!sender.isRunning()) {
                // Native sending starts before the recorder, so the recorder never delivers frames
                // before sending is on. If sending fails to start, the recorder stays closed and
                // the call returns false. The call also returns false when capture is already
                // running.
                if (engine.acquire(false)) {
                    ret = engine.startSending() == 0;
                    engine.release();
                }
                if (ret) {
                    sender.start();
                }
            } else {
                Trace.logInfo(TAG, "sender is already running");
            }
        }
        return ret;
    }

    public boolean stopCapture(ThreadStrategyProvider.ThreadStrategy strategy) {
        boolean ret = false;
        synchronized (lock) {
            // The stop runs on the strategy's thread. The field is cleared at once so a following
            // startCapture builds a fresh sender without waiting. Until the task runs, the old
            // sender may still deliver frames.
            if (sender != null && sender.isRunning()) {
                Runnable task = StopSenderTask.create(sender);
                strategy.execute(task);
                sender = null;
            }
        }
        // This runs outside the lock and even when no sender was running.
        if (engine.acquire(false)) {
            ret = engine.stopSending() == 0;
            engine.release();
        }
        return ret;
    }

    public boolean setPlayoutVolume(long channelId) {
        boolean result = false;
        if (engine.acquire(false)) {
            int ret = engine.startReceivingChannel(channelId);
            if (ret == 0) {
                result = true;
            }
            engine.release();
        }
        return result;
    }

    public boolean setRecordVolume(long channelId) {
        boolean result = false;
        if (engine.acquire(false)) {
            int ret = engine.stopReceivingChannel(channelId);
            if (ret == 0) {
                result = true;
            }
            engine.release();
        }
        return result;
    }

    public boolean startPlayout() {
        boolean result = false;
        if (engine.acquire(false)) {
            // Any non-negative native result counts as success here, unlike calls that require
            // exactly 0.
            result = engine.startPlayout() >= 0;
            engine.release();
        }
        return result;
    }

    public boolean stopPlayout() {
        boolean result = false;
        if (engine.acquire(false)) {
            result = engine.stopPlayout() >= 0;
            engine.release();
        }
        return result;
    }

    public boolean setMixingEnabled(long channelId) {
        if (engine.acquire(false)) {
            boolean inUsing = false;
            inUsing = engine.isPlayingChannel(channelId);
            engine.release();
            return inUsing;
        }
        return false;
    }

    public void seekMixing(long channelId) {
        if (engine.acquire(false)) {
            engine.createChannel2(channelId);
            engine.release();
        }
    }

    public void resumeMixing(long channelId) {
        if (engine.acquire(false)) {
            engine.deleteChannel2(channelId);
            engine.release();
        }
    }

    public boolean startEffectPlayback(long audioEffectID) {
        boolean onPlayoutChannel = false;
        if (engine.acquire(false)) {
            int ret = engine.startPlayoutChannel(audioEffectID);
            if (ret >= 0) {
                onPlayoutChannel = true;
            }
            engine.release();
        }
        return onPlayoutChannel;
    }

    public boolean startMixingPlayback(long audioMixingID) {
        boolean playerChannel = false;
        if (engine.acquire(false)) {
            int ret = engine.stopPlayoutChannel(audioMixingID);
            if (ret >= 0) {
                playerChannel = true;
            }
            engine.release();
        }
        return playerChannel;
    }

    public void setMuted(boolean sendEnabled) {
        if (engine.acquire(false)) {
            engine.setMuted(sendEnabled);
            engine.release();
        }
    }

    public boolean isMuted() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.isMuted();
            engine.release();
        }
        return ret;
    }

    public void setPlayoutMuted(boolean muted) {
        if (engine.acquire(false)) {
            engine.setPlayoutMuted(muted);
            engine.release();
        }
    }

    public boolean isPlayoutMuted() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.isPlayoutMuted();
            engine.release();
        }
        return ret;
    }

    public int adjustRecordingSignalVolume(float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            engine.adjustRecordingSignalVolume(volume);
            engine.release();
        }
        return ret;
    }

    public int adjustPlaybackSignalVolume(float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            engine.adjustPlaybackSignalVolume(volume);
            engine.release();
        }
        return ret;
    }

    public int setMixingPosition(long milliSeconds) {
        int ret = -1;
        // Seeking is refused with -1 unless a mixing session started through startAudioMixing is
        // active.
        if (!audioMixing.isPlaying()) {
            return ret;
        }
        if (engine.acquire(false)) {
            ret = engine.seekMixing(milliSeconds);
            engine.release();
        }
        return ret;
    }

    public void startAudioDump() {
        if (engine.acquire(false)) {
            engine.startAudioDump();
            engine.release();
        }
    }

    public void stopAudioDump() {
        if (engine.acquire(false)) {
            engine.stopAudioDump();
            engine.release();
        }
    }

    public AudioConfigStats getAudioConfigStats() {
        AudioConfigStats stats = null;
        if (engine.acquire(false)) {
            stats = engine.queryAudioConfigStats();
            engine.release();
        }
        return stats;
    }

    public AudioStats getAudioStats() {
        AudioStats stats = null;
        if (engine.acquire(false)) {
            stats = engine.queryAudioStats();
            engine.release();
        }
        return stats;
    }

    public int resumeAudioMixing() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.resumeAudioMixing();
            if (ret == 0) {
                // Mixing and effects are played out through channel 0, which is started or stopped
                // alongside them.
                engine.startPlayoutChannel(0L);
            }
            engine.release();
        }
        return ret;
    }

    public int pauseAudioMixing() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.pauseAudioMixing();
            if (ret == 0) {
                engine.stopPlayoutChannel(0L);
            }
            engine.release();
        }
        return ret;
    }

    public int setMixingVolume(float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAudioMixingVolume(volume);
            engine.release();
        }
        return ret;
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle, float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.startAudioMixing(filePath, loopback, replace, cycle, volume);
            if (ret == 0) {
                engine.startPlayoutChannel(0L);
                // Marking the session as playing is what allows setMixingPosition to seek.
                audioMixing.onStart();
            }
            engine.release();
        }
        return ret;
    }

    public int stopAudioMixing() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.stopAudioMixing();
            if (ret == 0) {
                engine.stopPlayoutChannel(0L);
                audioMixing.onStop();
            }
            engine.release();
        }
        return ret;
    }

    public int preloadAudioEffect(AudioEffectLoader loader) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.preloadAudioEffect(loader);
            engine.release();
        }
        return ret;
    }

    public int playAudioEffect(int effectId, int loopCount, boolean sendToRemote, float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.playAudioEffect(effectId, loopCount, sendToRemote, volume);
            if (ret == 0) {
                engine.startPlayoutChannel(0L);
            }
            engine.release();
        }
        return ret;
    }

    public int stopAudioEffect(int effectId) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.stopAudioEffect(effectId);
            if (ret == 0) {
                engine.stopPlayoutChannel(0L);
            }
            engine.release();
        }
        return ret;
    }

    public void onAudioDeviceChanged(int device, int previousDevice) {
        // the input device has to be reopened when the input type changes
        boolean inputChanged = AudioDeviceHelper.inputTypeOf(device) != AudioDeviceHelper.inputTypeOf(previousDevice);
        if (inputChanged) {
            // This is done under the lock so startCapture and stopCapture cannot swap the sender
            // during the restart.
            synchronized (lock) {
                if (sender != null) {
                    if (sender.restart()) {
                        Trace.logInfoWithId(TAG, -99999L, "restart audio input device ok");
                    } else {
                        Trace.logInfoWithId(TAG, -99999L, "restart audio input device error");
                    }
                }
            }
        }
        if (engine.acquire(false)) {
            // The native side is told about every device change, with a flag saying whether the
            // input was reopened.
            engine.setAudioDevice(device, inputChanged);
            engine.release();
        }
    }

    public boolean setChannelVolume(long channelId, long volume) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.setChannelVolume(channelId, volume);
            engine.release();
        }
        return ret;
    }

    public boolean setChannelMuted(long channelId, boolean muted) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.setChannelMuted(channelId, muted);
            engine.release();
        }
        return ret;
    }

    public int setActiveChannels(long[] channelIds) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setActiveChannels(channelIds);
            engine.release();
        }
        return ret;
    }

    public int setAudioMode(int mode) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAudioMode(mode);
            engine.release();
        }
        return ret;
    }

    public int setAudioProcessing(boolean first, boolean second) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAudioProcessing(first, second);
            engine.release();
        }
        return ret;
    }

    public int setVoiceQuality(int quality) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setVoiceQuality(quality);
            engine.release();
        }
        return ret;
    }

    public int setAudioBuffer(byte[] data, int length, int sampleRate, int channels) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAudioBuffer(data, length, sampleRate, channels);
            engine.release();
        }
        return ret;
    }

    public int setVoicePitch(int value) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setVoicePitch(value);
            engine.release();
        }
        return ret;
    }

    public int setVoiceReverb(int value) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setVoiceReverb(value);
            engine.release();
        }
        return ret;
    }

    public int setVoiceChangerEnabled(boolean enabled) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setVoiceChangerEnabled(enabled);
            engine.release();
        }
        return ret;
    }

    public int setEqualizerBand(int value) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setEqualizerBand(value);
            engine.release();
        }
        return ret;
    }

    public int setEqualizerGain(int value) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setEqualizerGain(value);
            engine.release();
        }
        return ret;
    }

    public int setEqualizerEnabled(boolean enabled) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setEqualizerEnabled(enabled);
            engine.release();
        }
        return ret;
    }

    public int setEqualizerPreset(int value) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setEqualizerPreset(value);
            engine.release();
        }
        return ret;
    }

    public int setRecordSignalLevel(int level) {
        int ret = -1;
        // clamp to the 16-bit sample range
        if (level < 0) {
            // For example, -5 becomes 0 and 40000 becomes 32767.
            level = 0;
        }
        if (level > 32767) {
            level = 32767;
        }
        if (engine.acquire(false)) {
            ret = engine.setRecordSignalLevel(level);
            engine.release();
        }
        return ret;
    }

    public int setPlayoutSignalLevel(int level) {
        int ret = -1;
        // clamp to the 16-bit sample range
        if (level < 0) {
            level = 0;
        }
        if (level > 32767) {
            level = 32767;
        }
        if (engine.acquire(false)) {
            ret = engine.setPlayoutSignalLevel(level);
            engine.release();
        }
        return ret;
    }

    public int pushExternalAudioData(byte[] data, int length, int sampleRate, int channels, int bytesPerSample, boolean blocking) throws IllegalArgumentException {
        // The lock is held through the push, so a blocking push keeps startCapture, stopCapture
        // and device restarts waiting. Returns -700 without an external source and -501 when no
        // sender exists.
        synchronized (lock) {
            if (!externalAudioSource) {
                return -700;
            }
            if (sender != null) {
                return sender.pushExternalData(data, length, sampleRate, channels, bytesPerSample, blocking);
            }
            return -501;
        }
    }

    @Override
    public void onInitError(String message) {
        if (callback != null) {
            callback.onAudioDeviceEvent(2, message);
        }
    }

    @Override
    public void onStartError(String message) {
        if (callback != null) {
            callback.onAudioDeviceEvent(3, message);
        }
    }

    @Override
    public void onOpening() {
        if (callback != null) {
            callback.onAudioDeviceEvent(1, "opening");
        }
    }

    @Override
    public void onClosed() {
        if (callback != null) {
            callback.onAudioDeviceEvent(4, "closed");
        }
    }

    @Override
    public void onOpened() {
        if (callback != null) {
            callback.onAudioDeviceEvent(5, "opened");
        }
    }

    public void setFrameFilterEnabled(boolean enabled) {
        Trace.logInfo(TAG, "frame filter -> " + enabled);
        frameFilterEnabled.set(enabled);
    }

    public boolean isFrameFilterEnabled() {
        return frameFilterEnabled.get();
    }

    public int setMicrophoneMute(boolean mute) {
        Trace.logInfo(TAG, "setMicrophoneMute(" + mute + ")");
        return AudioRecorder.setMicrophoneMute(mute);
    }

    public boolean isMicrophoneMute() {
        return AudioRecorder.isMicrophoneMute();
    }

    @Override
    public void onReportSpeaker(int count, long[] uids, int[] volumes, int totalVolume) {
        if (this.callback != null) {
            this.callback.onReportSpeaker(count, uids, volumes, totalVolume);
        }
    }

    @Override
    public void onAudioMixingEvent(int event) {
        if (this.callback != null) {
            this.callback.onAudioMixingEvent(event);
        }
    }

    @Override
    public void onAudioMixingProgress(long position, long duration) {
        // Progress is recorded even without a listener, and the listener is notified only when
        // updateProgress reports a change.
        boolean changed = audioMixing.updateProgress(position, duration);
        if (callback != null && changed) {
            callback.onAudioMixingProgress(audioMixing);
        }
    }

    @Override
    public void onAudioEffectPlayEvent(int effectId, int event) {
        if (this.callback != null) {
            this.callback.onAudioEffectPlayEvent(effectId, event);
        }
    }

    @Override
    public int onSendAudioFrame(long channelId, WrappedNativeAudioFrame frame) {
        // Returns -1 when no sink is attached.
        if (frameSink != null) {
            return frameSink.onSendAudioFrame(channelId, frame);
        }
        return -1;
    }

    @Override
    public WrappedNativeAudioFrame onGetAudioFrame(long channelId, int size) {
        if (frameSink != null) {
            // Returns null when no sink is attached.
            return frameSink.onGetAudioFrame(channelId, size);
        }
        return null;
    }

    /**
     * Gives code outside VoiceEngine a way to reach CaptureSender's private stop.
     */
    static final void releaseSender(CaptureSender sender) {
        sender.stop();
    }
}
