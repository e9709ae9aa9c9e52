/*
 * Controls one voice session on top of a native engine and an Android recorder, covering sending,
 * receiving, playout, mixing, effects, gain control and stats. Most methods wrap a single native
 * call between acquire(false) and release, while initialize takes an acquire(true) that the final
 * release in dispose matches. Captured audio flows from the recorder into
 * CaptureSender.onAudioData, or through pushFrame for an external source, past an optional
 * listener filter and into native onRecordData. The sender and the external-source flag are shared
 * state guarded by lock: startSend builds the sender and starts native sending before the
 * recorder, and stopSend hands the sender to a thread strategy to stop and clears the field.
 * Native callbacks come back through the AudioNativeCallback and StateListener methods and are
 * forwarded to the listener or the frame sink.
 */
package com.netease.nrtc.voice;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.AudioFrameHandler;
import com.netease.nrtc.engine.rawapi.RtcCode;
import com.netease.nrtc.reporter.apm.ApmStatsReporter;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.stats.ApmStats;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.utility.ThreadStrategyProvider;
import com.netease.nrtc.voice.codec.AudioCodecSettings;
import com.netease.nrtc.voice.device.AudioDeviceUtils;
import com.netease.nrtc.voice.device.AudioRecorder;
import com.netease.nrtc.voice.device.AudioRecorderFactory;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.nrtc.voice.internal.AudioNativeCallback;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceEngine implements AudioRecorder.StateListener, AudioNativeCallback {
    private static final String TAG = "VoiceEngine";
    /**
     * The current capture session, null until startSend builds one and set back to null by
     * stopSend. startSend, stopSend, onDeviceChanged and pushFrame read and replace it while
     * holding lock.
     */
    private CaptureSender sender;
    /**
     * Most methods bracket one native call between acquire(false) and release. When acquire fails
     * they return their fallback (false, -1, null or a fixed default) without calling native code.
     * The acquire(true) in initialize is not released there.
     */
    private VoiceEngineNative engine;
    private Context appContext;

    /**
     * Receives the native engine's frame requests through onSendAudioFrame, onGetAudioFrame and
     * onPlayAudioFrame; when it is null those return -1, null and false.
     */
    private AudioFrameHandler frameSink;
    /**
     * Target for device state events, speaker reports, mixing and effect events, and the per-frame
     * filter; each use checks it for null first.
     */
    private AudioEventListener callback;
    /**
     * Read on the capture thread for every frame, so it is atomic and needs no lock; when true,
     * deliverFrame asks the listener to approve each frame before sending it.
     */
    private AtomicBoolean frameFilterEnabled;
    private AudioCodecSettings lastConfig;
    /**
     * Tracks whether mixing is active and its last progress; startAudioMixing and stopAudioMixing
     * switch it, and seekAudioMixing refuses to seek while it is inactive.
     */
    private AudioMixing audioMixing = new AudioMixing();

    /**
     * Guards externalAudioSource and the sender field.
     */
    private final Object lock = new Object();

    /**
     * Copied into each new CaptureSender as its fileOrExternalCapture flag, and checked by
     * pushFrame, which rejects pushes while it is false.
     */
    private boolean externalAudioSource;

    /**
     * Directory for native dump logs; when it is null or empty, no path is set.
     */
    private String resourcePath;

    /**
     * Owns one recorder for one capture session. It is reused until stopSend drops it, and a
     * new one is built on the next startSend.
     */
    class CaptureSender implements AudioRecorder.DataCallback {
        /**
         * Built by the factory for this sender; if it is null, start fails and pushExternalData
         * returns ERR_UNINITIALIZED.
         */
        private AudioRecorder recorder;
        /**
         * Switched only with compareAndSet, so when start or stop calls race, only one caller
         * opens or closes the recorder.
         */
        private AtomicBoolean started = new AtomicBoolean(false);
        /**
         * A value of 1 makes getDeviceFlags pass true to the native input-source query; any other
         * value passes false.
         */
        private final int captureMode;
        /**
         * One frame object is reused for every captured buffer. Its data buffer is cleared and
         * overwritten on each delivery, so a listener that keeps the frame across calls sees its
         * contents change.
         */
        private AudioFrame frame = new AudioFrame();
        /**
         * Reset by stop, so the first-frame log line appears once per recording session.
         */
        private boolean firstFrameCaptured = false;

        /**
         * The sender is registered as the recorder's data callback and the outer engine as its
         * state listener. Captured buffers therefore arrive at onAudioData, and device events
         * arrive at onStarting, onStarted, onStopped, onError and onWarning.
         */
        CaptureSender(boolean fileOrExternalCapture, int captureMode) {
            this.captureMode = captureMode;
            recorder = AudioRecorderFactory.create(VoiceEngine.this.appContext, this, VoiceEngine.this, fileOrExternalCapture);
        }

        /**
         * A second call while started returns true without touching the recorder. Device flags,
         * sample rate and channel count are asked of the native engine on each start, falling back
         * to 16000 Hz and one channel when the engine cannot be acquired.
         */
        public boolean start() {
            if (started.compareAndSet(false, true)) {
                boolean ok = recorder != null && recorder.startRecording(VoiceEngine.this.getDeviceFlags(captureMode == 1),
                        VoiceEngine.this.getSampleRate(), VoiceEngine.this.getChannelCount());
                if (!ok) {
                    // Clearing the flag on failure lets a later start or restart try again instead
                    // of reporting a recording that never opened.
                    started.set(false);
                }
                return ok;
            }
            return true;
        }

        private void stop() {
            // The flag is cleared even when recorder is null, because compareAndSet runs before
            // the null check. The recorder is stopped and the first-frame flag reset only when a
            // recorder exists.
            if (started.compareAndSet(true, false) && recorder != null) {
                recorder.stopRecording();
                firstFrameCaptured = false;
            }
        }

        /**
         * Returns false and does nothing when the sender is not running, so a device change never
         * turns on capture that was off. Because start queries flags, rate and channels again, the
         * reopened recorder uses the new route's settings.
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
         * Copies the raw bytes into the reused frame, lets the listener filter it when filtering
         * is on, then hands it to native code. A frame rejected by the filter, or one that arrives
         * when the engine cannot be acquired, is dropped while onAudioData still returns 0.
         */
        private void deliverFrame(byte[] data, int length, int channels, int sampleRate) {
            if (!firstFrameCaptured) {
                Trace.logInfoWithId(TAG, -99998L,
                        "onFirstAudioFrameCaptured: len:" + length + ", sampleRate:" + sampleRate + ", channels:" + channels);
                firstFrameCaptured = true;
            }
            ByteBuffer buffer = frame.getData();
            // clear resets the position to zero, so put writes from the start of the buffer rather
            // than after the previous frame.
            buffer.clear();
            buffer.put(data, 0, length);
            frame.setSamplesPerSec(sampleRate);
            // This takes 16-bit samples, so 640 mono bytes gives 320.
            frame.setSamplesPerChannel(length / (2 * channels));
            frame.setChannels(channels);
            // the listener may drop the frame when filtering is enabled
            if (VoiceEngine.this.frameFilterEnabled.get() && VoiceEngine.this.callback != null
                    && !VoiceEngine.this.callback.onAudioFrameFilter(frame)) {
                return;
            }
            if (VoiceEngine.this.engine.acquire(false)) {
                try {
                    // Length, channels and rate are read back from the frame after the filter
                    // runs, so edits the filter makes to the frame are what get sent. The byte
                    // count is samplesPerChannel * 2 * channels, which drops a trailing partial sample.
                    VoiceEngine.this.engine.onRecordData(buffer, frame.getSamplesPerChannel() * 2 * frame.getChannels(), 0,
                            frame.getChannels(), frame.getSamplesPerSec(), 0);
                } finally {
                    VoiceEngine.this.engine.release();
                }
            }
        }

        @Override
        public int onAudioData(byte[] data, int length, int sampleRate, int channels, long timestamp) {
            // Buffers that arrive after stop, such as ones already in flight when stopRecording
            // ran, are refused here rather than sent.
            if (!started.get()) {
                return RtcCode.ILLEGAL_STATUS;
            }
            // reject frames longer than 100 ms
            if (length * 1000 / (sampleRate * channels * 2) > 100) {
                return RtcCode.ERR_LENGTH_LIMIT;
            }
            deliverFrame(data, length, channels, sampleRate);
            return 0;
        }

        /**
         * Called from pushFrame; hands the caller's bytes to the recorder's readData and returns
         * its code unchanged. Before start it returns ILLEGAL_STATUS without reaching the
         * recorder.
         */
        public int pushExternalData(byte[] data, int length, int sampleRate, int channels, int bytesPerSample, boolean blocking) {
            if (!started.get()) {
                return RtcCode.ILLEGAL_STATUS;
            }
            if (recorder != null) {
                return recorder.readData(data, length, sampleRate, channels, bytesPerSample, blocking);
            }
            return RtcCode.ERR_UNINITIALIZED;
        }
    }

    /**
     * Keeps the application context, not the one passed in, for building recorders. Mute is set
     * off through a static AudioRecorder call, so building an engine undoes a mute set earlier
     * through setMicrophoneMute.
     */
    public VoiceEngine(Context context, AudioFrameHandler sink, AudioEventListener callback, String resourcePath) {
        this.externalAudioSource = false;
        this.sender = null;
        this.frameFilterEnabled = new AtomicBoolean(false);
        this.appContext = context.getApplicationContext();
        this.engine = new VoiceEngineNative(this);
        this.frameSink = sink;
        this.callback = callback;
        this.resourcePath = resourcePath;
        AudioRecorder.setMicrophoneMute(false);
    }

    /**
     * Acquires the native engine and applies the resource path.
     *
     * @return success or not
     */
    public boolean initialize() {
        // The acquire(true) here is left held; it pairs with the lone release at the end of
        // dispose, which has no acquire of its own. When it fails, this returns false and the
        // resource path is not applied.
        boolean result = false;
        if (engine.acquire(true)) {
            result = true;

            setResourcePath();
        }
        return result;
    }

    private void setResourcePath() {
        // A slash is appended before the path is handed to native code, so "dir" becomes "dir/".
        if (!TextUtils.isEmpty(resourcePath)) {
            if (engine.acquire(false)) {
                engine.setDumpLogFilePath(resourcePath + "/");
                engine.release();
            }
        }
    }

    public void dispose() {
        Trace.logInfo(TAG, "dispose start");
        // Capture stops before the final release so no further frames reach onRecordData. The
        // sender field is not cleared.
        if (sender != null) {
            sender.stop();
            Trace.logInfo(TAG, "dispose sender done.");
        }
        // Pairs with the acquire(true) held since initialize.
        engine.release();
        Trace.logInfo(TAG, "dispose engine done.");
    }

    public boolean setCaptureEnabled(boolean captureEnabled) {
        boolean result = false;
        if (engine.acquire(false)) {
            // Success only when native code returns exactly 0; any other value, including a
            // positive one, gives false.
            int ret = engine.initializeEngine(captureEnabled);
            if (ret == 0) {
                result = true;
            }
            engine.release();
        }
        return result;
    }

    public boolean isHighQualitySupported() {
        boolean result = false;
        if (engine.acquire(false)) {
            result = engine.isHighQualityAudioSupported();
            engine.release();
        }
        return result;
    }

    /**
     * Falls back to 16000 Hz only when the engine cannot be acquired; otherwise the native input
     * rate is used as is.
     */
    private int getSampleRate() {
        int result = 16000;
        if (engine.acquire(false)) {
            result = engine.getInputSampleRate();
            engine.release();
        }
        return result;
    }

    /**
     * Falls back to one channel only when the engine cannot be acquired.
     */
    private int getChannelCount() {
        int result = 1;
        if (engine.acquire(false)) {
            result = engine.getInputChannels();
            engine.release();
        }
        return result;
    }

    /**
     * Asks native code which input source to use for the current capture mode and returns its
     * flags for startRecording; the fixed fallback applies only when acquire fails.
     */
    private int getDeviceFlags(boolean currentIsRecording) {
        int result = 7;
        if (engine.acquire(false)) {
            result = engine.setInputAudioSource(currentIsRecording);
            engine.release();
        }
        return result;
    }

    /**
     * config is stored and sent to native code only after acquire succeeds, so a failed acquire
     * leaves both the native codec and lastConfig unchanged.
     */
    public void setCodecSettings(AudioCodecSettings config) {
        if (engine.acquire(false)) {
            lastConfig = config;
            engine.configureSendCodec(
                    config.codecType,
                    config.bitrate,
                    config.channels,
                    config.frameSize,
                    config.ssrc,
                    config.dtx,
                    config.complexity,
                    config.fec,
                    config.enableVad,
                    config.bandwidth,
                    config.packetLossRate);
            engine.release();
        }
    }

    public void reportApmStats() {
        // Stats are fetched and the engine released before reporting, so the report runs without
        // the engine held; a null result sends nothing.
        if (engine.acquire(false)) {
            ApmStats stats = engine.queryApmStats();
            engine.release();
            if (stats != null) {
                new ApmStatsReporter(appContext, stats).report();
            }
        }
    }

    /**
     * Takes effect only when the next CaptureSender is built, which happens after a stopSend.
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

    /**
     * Applies the codec settings on every call, even when capture is already running. A sender is
     * built only when none exists, so the captureMode and external-source flag of that call stay
     * fixed until stopSend clears it, and a different captureMode on a later call is ignored.
     */
    public boolean startSend(int captureMode, AudioCodecSettings config) {
        boolean ret = false;
        synchronized (lock) {
            setCodecSettings(config);
            if (sender == null) {
                sender = new CaptureSender(externalAudioSource, captureMode);
            }
            if (!sender.isRunning()) {
                // Native sending starts before the recorder, so the recorder never delivers frames
                // before sending is on. If sending fails to start, the recorder stays closed and
                // the call returns false. The call also returns false when the recorder does not
                // open or capture is already running.
                if (engine.acquire(false)) {
                    ret = engine.startSending() == 0;
                    engine.release();
                }
                if (ret) {
                    ret = sender.start();
                }
            } else {
                Trace.logInfo(TAG, "sender is already running");
            }
        }
        return ret;
    }

    public boolean stopSend(ThreadStrategyProvider.ThreadStrategy strategy) {
        boolean ret = false;
        synchronized (lock) {
            // The stop runs on the strategy's thread. The field is cleared at once so a following
            // startSend builds a fresh sender without waiting. Until the task runs, the old
            // sender may still deliver frames.
            if (sender != null && sender.isRunning()) {
                Runnable task = StopSenderTask.create(sender);
                strategy.execute(task);
                sender = null;
            }
        }
        // Native sending is stopped outside the lock whether or not a sender was running. This
        // returns true whenever native stopSending returns 0, even if nothing was capturing.
        if (engine.acquire(false)) {
            ret = engine.stopSending() == 0;
            engine.release();
        }
        return ret;
    }

    public boolean startReceiving(long channelId) {
        boolean result = false;
        if (engine.acquire(false)) {
            // Receiving calls count only 0 as success, while the playout calls below accept any
            // value of 0 or more.
            int ret = engine.startReceivingChannel(channelId);
            if (ret == 0) {
                result = true;
            }
            engine.release();
        }
        return result;
    }

    public boolean stopReceiving(long channelId) {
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
            // Any non-negative native result counts as success.
            result = engine.startPlayback() >= 0;
            engine.release();
        }
        return result;
    }

    public boolean stopAllPlayout() {
        boolean result = false;
        if (engine.acquire(false)) {
            result = engine.stopPlayback() >= 0;
            engine.release();
        }
        return result;
    }

    /**
     * Returns false both when the channel is not playing and when the engine cannot be acquired.
     */
    public boolean isPlaying(long channelId) {
        if (engine.acquire(false)) {
            boolean inUsing = engine.isPlayingChannel(channelId);
            engine.release();
            return inUsing;
        }
        return false;
    }

    public void createChannel(long channelId) {
        if (engine.acquire(false)) {
            // The native result is discarded, so callers cannot tell whether the channel was
            // created.
            engine.createChannel2(channelId);
            engine.release();
        }
    }

    public void deleteChannel(long channelId) {
        if (engine.acquire(false)) {
            engine.deleteChannel2(channelId);
            engine.release();
        }
    }

    public boolean startPlayout(long channelId) {
        boolean onPlayoutChannel = false;
        if (engine.acquire(false)) {
            int ret = engine.startPlayoutChannel(channelId);
            if (ret >= 0) {
                onPlayoutChannel = true;
            }
            engine.release();
        }
        return onPlayoutChannel;
    }

    public boolean stopPlayout(long channelId) {
        boolean playerChannel = false;
        if (engine.acquire(false)) {
            int ret = engine.stopPlayoutChannel(channelId);
            if (ret >= 0) {
                playerChannel = true;
            }
            engine.release();
        }
        return playerChannel;
    }

    public void setMute(boolean mute) {
        if (engine.acquire(false)) {
            engine.setMuted(mute);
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

    public void setReportSpeaker(boolean enabled) {
        if (engine.acquire(false)) {
            engine.setReportSpeakerEnabled(enabled);
            engine.release();
        }
    }

    public boolean isReportSpeaker() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.isSpeakerReportEnabled();
            engine.release();
        }
        return ret;
    }

    public int setAudioMixingPlaybackVolume(float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setMixingPlaybackVolume(volume);
            engine.release();
        }
        return ret;
    }

    public int setAudioMixingSendVolume(float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setMixingSendVolume(volume);
            engine.release();
        }
        return ret;
    }

    public int seekAudioMixing(long milliSeconds) {
        int ret = -1;
        // Returns -1 without a native call unless startAudioMixing has succeeded and
        // stopAudioMixing has not succeeded since.
        if (!audioMixing.isActive()) {
            return ret;
        }
        if (engine.acquire(false)) {
            ret = engine.seekMixing(milliSeconds);
            engine.release();
        }
        return ret;
    }

    public int startPlayCapturedAudio() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.startCapturedAudioPlayback();
            engine.release();
        }
        return ret;
    }

    public int stopPlayCapturedAudio() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.stopCapturedAudioPlayback();
            engine.release();
        }
        return ret;
    }

    /**
     * Callers get null when the engine cannot be acquired.
     */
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

    /**
     * On success, playout is also started on channel 0, the channel that startAudioMixing and
     * playAudioEffect also start. The playout call's result is ignored and does not change ret.
     */
    public int resumeAudioMixing() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.resumeMixing();
            if (ret == 0) {
                engine.startPlayoutChannel(0L);
            }
            engine.release();
        }
        return ret;
    }

    /**
     * Playout on channel 0 is stopped only when native pause returns 0.
     */
    public int pauseAudioMixing() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.pauseMixing();
            if (ret == 0) {
                engine.stopPlayoutChannel(0L);
            }
            engine.release();
        }
        return ret;
    }

    public int setPlayCapturedAudioVolume(float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setCapturedAudioPlaybackVolume(volume);
            engine.release();
        }
        return ret;
    }

    /**
     * Channel 0 playout and the active mixing state are set only when native startMixing returns
     * 0; any other result is returned to the caller unchanged.
     */
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle, float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.startMixing(filePath, loopback, replace, cycle, volume);
            if (ret == 0) {
                engine.startPlayoutChannel(0L);
                // Marking the session as playing is what allows seekAudioMixing to seek.
                audioMixing.start();
            }
            engine.release();
        }
        return ret;
    }

    public int stopAudioMixing() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.stopMixing();
            if (ret == 0) {
                engine.stopPlayoutChannel(0L);
                audioMixing.stop();
            }
            engine.release();
        }
        return ret;
    }

    public int loadAudioEffect(AudioEffectLoader loader) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.createEffectPlayer(loader);
            engine.release();
        }
        return ret;
    }

    public int playAudioEffect(int effectId, int loopCount, boolean sendToRemote, float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.playEffect(effectId, loopCount, sendToRemote, volume);
            if (ret == 0) {
                engine.startPlayoutChannel(0L);
            }
            engine.release();
        }
        return ret;
    }

    /**
     * Channel 0 playout is stopped only when the native stop returns 0.
     */
    public int stopPlayAudioEffect(int effectId) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.stopEffect(effectId);
            if (ret == 0) {
                engine.stopPlayoutChannel(0L);
            }
            engine.release();
        }
        return ret;
    }

    /**
     * The route change is passed to native code whether or not the input type changed, with
     * inputChanged as a flag. The sender is restarted only when the input type differs, and a
     * sender that is not running is left stopped.
     */
    public void onDeviceChanged(int device, int previousDevice) {
        // the input device has to be reopened when the input type changes
        boolean inputChanged = AudioDeviceUtils.inputTypeOf(device) != AudioDeviceUtils.inputTypeOf(previousDevice);
        if (inputChanged) {
            // This is done under the lock so startSend and stopSend cannot swap the sender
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
        // Runs after any restart and outside the lock, so native code learns of the route change
        // after the recorder has been reopened.
        if (engine.acquire(false)) {
            engine.notifyAudioRouterChange(device, inputChanged);
            engine.release();
        }
    }

    public boolean setAvRecorder(long uid, long recorderHandle) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.registerAvRecordingChannel(uid, recorderHandle);
            engine.release();
        }
        return ret;
    }

    public boolean setAudioRecorder(long recorderHandle, boolean enable) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.registerAudioRecordingChannel(recorderHandle, enable);
            engine.release();
        }
        return ret;
    }

    public int queryMixedChannels(long[] channelIds) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.queryMixedChannels(channelIds);
            engine.release();
        }
        return ret;
    }

    public int setPlaybackSignalVolume(int level) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.adjustPlaybackVolume(level);
            engine.release();
        }
        return ret;
    }

    public int setExternalAudioMixingStream(boolean send, boolean render) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setExternalMixingStream(send, render);
            engine.release();
        }
        return ret;
    }

    public int setCaptureSignalVolume(int level) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.adjustCapturedVolume(level);
            engine.release();
        }
        return ret;
    }

    public int pushExternalAudioMixingStream(byte[] data, int length, int sampleRate, int channels) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.pushExternalMixingData(data, length, sampleRate, channels);
            engine.release();
        }
        return ret;
    }

    /**
     * The AGC setters pass their values to native code without range checks, unlike the noise-gate
     * level setters below, which clamp.
     */
    public int setAgcTargetLevelDbfs(int value) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAgcTargetLevel(value);
            engine.release();
        }
        return ret;
    }

    public int setAgcCompressionGainDb(int value) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAgcCompressionGain(value);
            engine.release();
        }
        return ret;
    }

    public int setAgcLimiterEnabled(boolean enabled) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAgcLimiterEnabled(enabled);
            engine.release();
        }
        return ret;
    }

    public int setFarEndAgcTargetLevelDbfs(int value) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setFarEndAgcTargetLevel(value);
            engine.release();
        }
        return ret;
    }

    public int setFarEndAgcCompressionGainDb(int value) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setFarEndAgcCompressionGain(value);
            engine.release();
        }
        return ret;
    }

    public int setFarEndAgcLimiterEnabled(boolean enabled) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setFarEndAgcLimiterEnabled(enabled);
            engine.release();
        }
        return ret;
    }

    public int setProcessDumpFlag(int value) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setApmDump(value);
            engine.release();
        }
        return ret;
    }

    public int setRecordVolumeLevel(int level) {
        int ret = -1;
        // clamp to the 16-bit sample range
        if (level < 0) {
            level = 0;
        }
        if (level > 32767) {
            level = 32767;
        }
        // A level of -5 is sent as 0, and 40000 is sent as 32767.
        if (engine.acquire(false)) {
            ret = engine.setAgcNoiseGateLevel(level);
            engine.release();
        }
        return ret;
    }

    public int setPlayoutVolumeLevel(int level) {
        int ret = -1;
        // clamp to the 16-bit sample range
        if (level < 0) {
            level = 0;
        }
        if (level > 32767) {
            level = 32767;
        }
        if (engine.acquire(false)) {
            ret = engine.setAgcFarNoiseGateLevel(level);
            engine.release();
        }
        return ret;
    }

    public int pushFrame(byte[] data, int length, int sampleRate, int channels, int bytesPerSample, boolean blocking) throws IllegalArgumentException {
        // The lock is held through the push, so a blocking push keeps startSend, stopSend
        // and device restarts waiting. Returns -700 without an external source and -501 when no
        // sender exists.
        synchronized (lock) {
            // Checked before the sender, so without an external source the result is
            // ERR_INVALID_OPERATION even when no sender exists.
            if (!externalAudioSource) {
                return RtcCode.ERR_INVALID_OPERATION;
            }
            if (sender != null) {
                return sender.pushExternalData(data, length, sampleRate, channels, bytesPerSample, blocking);
            }
            return RtcCode.ERR_UNINITIALIZED;
        }
    }

    /**
     * Recorder state callbacks map to onAudioDeviceEvent codes: starting 1, error 2, warning 3,
     * stopped 4, started 5. The three state changes carry fixed text, and errors and warnings
     * carry the recorder's message.
     */
    @Override
    public void onError(String message) {
        if (callback != null) {
            callback.onAudioDeviceEvent(2, message);
        }
    }

    @Override
    public void onWarning(String message) {
        if (callback != null) {
            callback.onAudioDeviceEvent(3, message);
        }
    }

    @Override
    public void onStarting() {
        if (callback != null) {
            callback.onAudioDeviceEvent(1, "opening");
        }
    }

    @Override
    public void onStopped() {
        if (callback != null) {
            callback.onAudioDeviceEvent(4, "closed");
        }
    }

    @Override
    public void onStarted() {
        if (callback != null) {
            callback.onAudioDeviceEvent(5, "opened");
        }
    }

    public void setFrameFilterEnabled(boolean enabled) {
        Trace.logInfo(TAG, "frame filter -> " + enabled);
        // Takes effect from the next captured frame, since deliverFrame reads the flag once per
        // frame.
        frameFilterEnabled.set(enabled);
    }

    public boolean isFrameFilterEnabled() {
        return frameFilterEnabled.get();
    }

    /**
     * Goes through a static AudioRecorder method rather than the sender, so it does not depend on
     * a sender existing and returns that method's code.
     */
    public int setMicrophoneMute(boolean mute) {
        Trace.logInfo(TAG, "setMicrophoneMute(" + mute + ")");
        return AudioRecorder.setMicrophoneMute(mute);
    }

    public boolean isMicrophoneMuted() {
        return AudioRecorder.isMicrophoneMuted();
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
        // updatePosition reports a change.
        boolean changed = audioMixing.updatePosition(position, duration);
        if (callback != null && changed) {
            callback.onAudioMixingProgressUpdated(audioMixing);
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
        if (frameSink != null) {
            return frameSink.readAudioFrame(channelId, frame);
        }
        return -1;
    }

    @Override
    public WrappedNativeAudioFrame onGetAudioFrame(long channelId, int size) {
        if (frameSink != null) {
            return frameSink.pullAudioFrame(channelId, size);
        }
        return null;
    }

    @Override
    public boolean onPlayAudioFrame(WrappedNativeAudioFrame frame) {
        return frameSink != null && frameSink.playAudioFrame(frame);
    }

    /**
     * Static entry point that StopSenderTask calls on the strategy's thread to stop a sender that
     * stopSend has already detached. It uses the private stop, so the sender's compareAndSet still
     * makes a second stop do nothing.
     */
    static final void releaseSender(CaptureSender sender) {
        sender.stop();
    }
}
