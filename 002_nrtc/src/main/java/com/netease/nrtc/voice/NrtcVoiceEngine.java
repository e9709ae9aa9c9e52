/*
 * Wraps a native voice engine handle for capture, sending, playout, mixing, stream control and
 * statistics, and relays the native engine's callbacks to two listeners. Nearly every public
 * method brackets a single native call with engine.acquire(false) and engine.release(), and
 * returns a fixed default such as false, -1, 0 or 16000 when acquire fails. init is the only
 * caller of acquire(true), and dispose calls release without an acquire of its own, so the two
 * form a pair. Captured PCM goes from an AudioCaptureDevice into the inner AudioSender, may pass
 * through the event listener's frame filter, and then goes to engine.pushCapturedData. The enabled
 * flag and the sender are shared state guarded by one lock.
 */
package com.netease.nrtc.voice;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.listener.AudioDataListener;
import com.netease.nrtc.monitor.MonitorStats;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.voice.config.VoiceConfig;
import com.netease.nrtc.voice.device.AudioDeviceFactory;
import com.netease.nrtc.voice.device.AudioCaptureDevice;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Passes itself to VoiceEngineNative for packet, volume, mixing and message callbacks, and to
 * AudioDeviceFactory.create for capture device open and close events.
 */
public class NrtcVoiceEngine implements VoiceEngineNative.Callback, AudioCaptureDevice.EventCallback {

    /**
     * Application context, used only for MonitorStats.report and for creating capture devices.
     * Taking getApplicationContext means the engine does not keep the caller's own context alive.
     */
    private Context context;
    private VoiceEngineNative engine;
    private AudioDataListener frameListener;
    private VoiceEventListener eventListener;
    /**
     * Records whether mixing has started, through markStarted and markStopped, and decides through
     * updateProgress which progress callbacks reach the listener.
     */
    private AudioMixing audioMixing = new AudioMixing();

    /**
     * Guarded by lock. It is copied into each new AudioSender and device when they are created.
     * sendFrame returns -700 while it is false, and switchSenderMode refuses to switch while it is
     * true.
     */
    private boolean enabled;
    /**
     * Null until startSender runs. It is replaced on a mode switch and set back to null when a
     * running sender is stopped. startSender, switchSenderMode, stopSender and sendFrame read and
     * write it while holding lock.
     */
    private AudioSender sender = null;
    private final Object lock = new Object();
    /**
     * Atomic because deliverFrame reads it for every frame while setFrameFilter writes it without
     * taking lock.
     */
    private AtomicBoolean frameFilterOn = new AtomicBoolean(false);

    public NrtcVoiceEngine(Context ctx, AudioDataListener listener, VoiceEventListener eventListener) {
        this.context = ctx.getApplicationContext();
        this.engine = new VoiceEngineNative(this);
        this.frameListener = listener;
        this.eventListener = eventListener;
        this.enabled = false;
        // The mute state is static on AudioCaptureDevice, so each new engine starts unmuted
        // whatever an earlier instance left set.
        AudioCaptureDevice.setMicrophoneMute(false);
    }

    /**
     * Takes the long-lived hold on the native engine. Later wrappers use acquire(false) and
     * silently do nothing when that fails.
     */
    public boolean init() {
        boolean ret = engine.acquire(true);
        return ret;
    }

    /**
     * Stops capture first so no frame is pushed into the engine after its final release. This
     * release balances the acquire(true) in init.
     */
    public void dispose() {
        Trace.info("VoiceEngine", "dispose start");
        if (sender != null) {
            sender.stop();
            Trace.info("VoiceEngine", "dispose sender done.");
        }
        engine.release();
        Trace.info("VoiceEngine", "dispose engine done.");
    }

    /**
     * The native call reports success as 0. A false result also covers the case where the engine
     * could not be acquired.
     */
    public boolean setAecEnabled(boolean enabled) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.enableAec(enabled) == 0;
            engine.release();
        }
        return ret;
    }

    public boolean startAudioDevice() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.startAudioDevice();
            engine.release();
        }
        return ret;
    }

    /**
     * Falls back to 16000 when the engine cannot be acquired. AudioSender.start uses this value
     * together with getChannelCount and getFrameType when it opens the capture device.
     */
    private int getSampleRate() {
        int ret = 16000;
        if (engine.acquire(false)) {
            ret = engine.getSampleRate();
            engine.release();
        }
        return ret;
    }

    private int getChannelCount() {
        int ret = 1;
        if (engine.acquire(false)) {
            ret = engine.getChannelCount();
            engine.release();
        }
        return ret;
    }

    /**
     * AudioSender.start passes mode == 1 as isSending. When the engine cannot be acquired, the
     * default 7 is returned unchanged.
     */
    private int getFrameType(boolean isSending) {
        int ret = 7;
        if (engine.acquire(false)) {
            ret = engine.getFrameType(isSending);
            engine.release();
        }
        return ret;
    }

    public void applyCodecConfig(VoiceConfig config) {
        if (engine.acquire(false)) {
            engine.applyCodecConfig(config.codec, config.sampleRate, config.channels, config.bitrate, config.frameSize,
                    config.complexity, config.fec, config.dtx, config.vbr, config.packetLoss, config.application);
            engine.release();
        }
    }

    public void setAudioSsrc(long ssrc) {
        if (engine.acquire(false)) {
            engine.setAudioSsrc(ssrc);
            engine.release();
        }
    }

    /**
     * Statistics are written into audioStats' backing data by the native call. They are reported
     * only when that fill succeeds, and reporting runs after release, so the engine is not held
     * during it.
     */
    public void reportMonitorStats() {
        MonitorStats audioStats = new MonitorStats();
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.fillMonitorStats(audioStats.getData());
            engine.release();
        }
        if (ret) {
            audioStats.report(context);
        }
    }

    /**
     * Only records the flag. A sender that already exists keeps the value it was built with, so
     * the change reaches capture only when the next AudioSender is created. sendFrame sees it at
     * once. The method always returns true.
     */
    public boolean setEnabled(boolean enabled) {
        synchronized (lock) {
            this.enabled = enabled;
        }
        return true;
    }

    public boolean isEnabled() {
        synchronized (lock) {
            return enabled;
        }
    }

    /**
     * Creates the sender lazily with the current enabled flag and senderMode. If a stopped sender
     * already exists, its old mode is kept even when senderMode differs. Native startSend must
     * return 0 before capture starts. If the sender is already running, this logs and returns
     * false.
     */
    public boolean startSender(int senderMode) {
        boolean ret = false;
        synchronized (lock) {
            if (sender == null) {
                sender = new AudioSender(enabled, senderMode);
            }
            if (!sender.isRunning()) {
                if (engine.acquire(false)) {
                    ret = engine.startSend() == 0;
                    engine.release();
                }
                if (ret) {
                    ret = sender.start();
                }
            } else {
                Trace.info("VoiceEngine", "sender is already running");
            }
        }
        return ret;
    }


    /**
     * Returns false when there is no sender or while enabled is true, and returns true right away
     * if the mode already matches. Otherwise the old sender is replaced by a new one built with
     * the requested mode. The new sender's start result is not checked, and true is returned once
     * it is created.
     */
    public boolean switchSenderMode(int senderMode) {
        synchronized (lock) {
            if (sender == null || enabled) {
                Trace.info("VoiceEngine", "sender is null");
                return false;
            }

            if (sender.getMode() == senderMode) {
                Trace.info("VoiceEngine", "sender is already mode: " + senderMode);
                return true;
            }

            // A sender that exists but is not running is simply replaced. Its stop would do
            // nothing anyway, because the compareAndSet(true, false) inside stop would fail.
            if (sender.isRunning()) {
                sender.stop();
                sender = null;
            }
            sender = new AudioSender(enabled, senderMode);
            sender.start();
        }
        return true;
    }

    /**
     * Capture is stopped under lock, but native stopSend runs outside it. The result reflects only
     * stopSend, and is also false when the engine cannot be acquired. A sender that exists but is
     * not running is left in place.
     */
    public boolean stopSender() {
        boolean ret = false;
        synchronized (lock) {
            if (sender != null && sender.isRunning()) {
                sender.stop();
                sender = null;
            }
        }
        if (engine.acquire(false)) {
            ret = engine.stopSend() == 0;
            engine.release();
        }
        return ret;
    }

    /**
     * Passes the native engine's packet bytes, length and loss rate to the data listener
     * unchanged. Packets are dropped when no listener was supplied.
     */
    @Override
    public void onPacket(byte[] data, int len, int lossRate) {
        if (frameListener != null) {
            frameListener.onAudioData(data, len, lossRate);
        }
    }

    // for CaptureDevice 2 VoiceEngine
    private class AudioSender implements AudioCaptureDevice.FrameCallback {
        /**
         * start and stop use compareAndSet, so repeated calls do nothing. The frame paths check
         * this flag and reject frames with -500 once the sender has stopped.
         */
        private AtomicBoolean started = new AtomicBoolean(false);
        private final int mode;
        /**
         * Reused for every filter call. Its fields are rewritten before each call because the
         * listener may have changed them on the previous frame.
         */
        private AudioFrame audioFrame = new AudioFrame();
        private AudioCaptureDevice captureDevice;
        /**
         * Direct buffer that starts with capacity 1 and grows to the largest frame seen. It never
         * shrinks and is reused for every frame.
         */
        private ByteBuffer buffer = null;
        /**
         * Makes the first frame's length, rate and channel count be logged once per sender. A
         * sender created by a mode switch logs again.
         */
        private boolean firstFrame = true;

        /**
         * The device gets this sender as its frame callback and the outer engine as its event
         * callback. The factory result may be null, and start and sendFrame check for that.
         */
        AudioSender(boolean enabled, int mode) {
            this.mode = mode;
            this.buffer = ByteBuffer.allocateDirect(1);
            this.captureDevice = AudioDeviceFactory.create(context, this, NrtcVoiceEngine.this, enabled);
        }

        int getMode() {
            return mode;
        }

        /**
         * compareAndSet claims the started state before the device opens. If the device is missing
         * or fails to start, the flag is reset so a later start can try again. Rate, channel count
         * and frame type each come from the engine through a separate acquire and release.
         */
        public boolean start() {
            if (started.compareAndSet(false, true)) {
                boolean ok = captureDevice != null
                        && captureDevice.start(
                                getFrameType(mode == 1),
                                getSampleRate(),
                                getChannelCount());
                if (!ok) {
                    started.set(false);
                }
                return ok;
            } else {
                return true;
            }
        }

        /**
         * Only a sender that was started stops its device, so calling stop twice, or before start,
         * does nothing.
         */
        public void stop() {
            if (started.compareAndSet(true, false)) {
                if (captureDevice != null) {
                    captureDevice.stop();
                }
            }
        }

        public boolean isRunning() {
            return started.get();
        }

        /**
         * The parameter order here is channels, then rate, which is the reverse of
         * onCapturedFrame's, and the call site swaps them to match.
         */
        private void deliverFrame(byte[] audioData, int lengthInBytes, int channelConfig, int sampleRateInHz)  {
            if (firstFrame) {
                Trace.info("VoiceEngine", "onFirstAudioFrameCaptured: "
                        + "len:" + lengthInBytes
                        + ", sampleRate:" + sampleRateInHz
                        + ", channels:" + channelConfig);
                firstFrame = false;
            }

            // For example, the first 640-byte frame replaces the 1-byte buffer with a 640-byte
            // one, and later 320-byte frames reuse that 640-byte buffer.
            if (buffer.capacity() < lengthInBytes) {
                buffer = ByteBuffer.allocateDirect(lengthInBytes);
            }
            // clear resets the position to 0, so put copies the frame from the start. The push
            // below passes an explicit length and does not rely on the buffer's limit.
            buffer.clear();
            buffer.put(audioData, 0, lengthInBytes);

            int sampleRateOut = sampleRateInHz;
            // Treats every 2 bytes of each channel as one sample. Unless the filter changes it,
            // samplesPerChannelOut * 2 * channelsOut below gives back lengthInBytes rounded down to
            // whole frames, so 640 mono bytes becomes 320 and then 640 again.
            int samplesPerChannelOut = lengthInBytes / (2 * channelConfig);
            int channelsOut = channelConfig;

            // 接收者已设置音频数据处理, 则提供实时的音频数据
            if (frameFilterOn.get() && eventListener != null) {
                // The filter runs only when the flag is on and a listener exists. Otherwise the
                // captured values go straight to the engine.
                audioFrame.data = buffer;
                audioFrame.channels = channelsOut;
                audioFrame.bytesPerSample = 2;
                audioFrame.samplesPerChannel = samplesPerChannelOut;
                audioFrame.samplesPerSec = sampleRateOut;
                audioFrame.renderTimeMs = 0;

                // 在回调之后, 即时采集音频数据的参数是可能被修改的,
                // 因此这里也放回对应的参数给下一步使用
                if (eventListener.onAudioFrameFilter(audioFrame)) {
                    // The changed values are taken only when the filter returns true. For example,
                    // a filter that turns 320 mono samples at 16000 Hz into 160 stereo samples
                    // makes the push length 160 * 2 * 2 = 640 bytes. The local buffer is always
                    // the one pushed, so a new ByteBuffer assigned to audioFrame.data is not sent.
                    sampleRateOut = audioFrame.samplesPerSec;
                    samplesPerChannelOut = audioFrame.samplesPerChannel;
                    channelsOut = audioFrame.channels;
                }
            }

            // If the engine cannot be acquired, the frame is dropped without any error. Unlike the
            // other wrappers, release sits in finally here, so it still runs if pushCapturedData
            // throws.
            if (engine.acquire(false)) {
                try {
                    engine.pushCapturedData(buffer, samplesPerChannelOut * 2 * channelsOut, 0, channelsOut, sampleRateOut, 0);
                } finally {
                    engine.release();
                }
            }
        }

        @Override
        public int onCapturedFrame(byte[] audioData, int lengthInBytes, int sampleRateInHz, int channels, long captureTimeInMs) {

            if (!started.get()) {
                return -500;
            }

            // Frame duration in whole milliseconds, which is integer division of bytes by 2 bytes
            // per sample per channel. For example, 3200 bytes of 16000 Hz mono is 3200 * 1000 /
            // 32000 = 100 and is accepted, while 3840 bytes is 120 and is rejected with -600. A
            // zero rate or zero channel count makes this division throw ArithmeticException.
            int duration = lengthInBytes * 1000 / (sampleRateInHz * channels * 2);
            // 限制音频缓冲区最大值不能超过100毫秒
            if (duration > 100) {
                return -600;
            }

            deliverFrame(audioData, lengthInBytes, channels, sampleRateInHz);

            return 0;
        }

        /**
         * Forwards external audio to the capture device and returns its result. It returns -500
         * when the sender is not started and -501 when there is no device.
         */
        public int sendFrame(byte[] data, int offset, int len, int channels, int frameSize, boolean isSteroRole) {
            if (!started.get()) {
                return -500;
            }
            if (captureDevice != null) {
                return captureDevice.pushExternalFrame(data, offset, len, channels, frameSize, isSteroRole);
            } else {
                return -501;
            }
        }
    }

    /**
     * The whole call holds lock, so the sender cannot be swapped or stopped partway through. -501
     * is returned both here, when there is no sender, and by the sender, when it has no device.
     */
    public int sendFrame(byte[] data, int offset, int len, int channels, int frameSize, boolean isSteroRole) {
        synchronized (lock) {
            if (!enabled) {
                return -700;
            } else if (sender != null) {
                return sender.sendFrame(data, offset, len, channels, frameSize, isSteroRole);
            } else {
                return -501;
            }
        }
    }

    public boolean startPlayingFile(long id) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.startPlayingFile(id) == 0;
            engine.release();
        }
        return ret;
    }

    public boolean stopPlayingFile(long id) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.stopPlayingFile(id) == 0;
            engine.release();
        }
        return ret;
    }

    /**
     * Any non-negative native result counts as success, unlike the calls that accept only 0.
     */
    public boolean startRecording() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.startRecording() >= 0;
            engine.release();
        }
        return ret;
    }

    public boolean startPlayout() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.startPlayout() >= 0;
            engine.release();
        }
        return ret;
    }

    public boolean subscribeRemoteStream(long uid) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.subscribeRemoteStream(uid);
            engine.release();
        }
        return ret;
    }

    public void setStreamParams(long uid, int streamType, int audioChannel) {
        if (engine.acquire(false)) {
            engine.setStreamParams(uid, streamType, audioChannel);
            engine.release();
        }
    }

    public void stopStream(long uid) {
        if (engine.acquire(false)) {
            engine.stopStream(uid);
            engine.release();
        }
    }

    /**
     * Maps to native stream playout start for the uid, and treats non-negative results as success.
     * removeRemoteStream mirrors this.
     */
    public boolean addRemoteStream(long uid) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.startStreamPlayout(uid) >= 0;
            engine.release();
        }
        return ret;
    }

    public boolean removeRemoteStream(long uid) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.stopStreamPlayout(uid) >= 0;
            engine.release();
        }
        return ret;
    }

    public boolean isFrameFilterOn() {
        return frameFilterOn.get();
    }

    /**
     * Takes effect from the next frame that deliverFrame handles, with no lock and no restart of
     * the sender.
     */
    public void setFrameFilter(boolean frameFilterOn) {
        Trace.info("VoiceEngine", "frame filter -> " + frameFilterOn);
        this.frameFilterOn.set(frameFilterOn);
    }

    /**
     * Goes to the static mute on AudioCaptureDevice without acquiring the engine, so it affects
     * capture whichever sender is active. The return code is passed through.
     */
    public int setMicrophoneMute(boolean mute) {
        Trace.info("VoiceEngine", "setMicrophoneMute("+mute+")");
        return AudioCaptureDevice.setMicrophoneMute(mute);
    }

    public void setSpeakerphone(boolean on) {
        if (engine.acquire(false)) {
            engine.setSpeakerphone(on);
            engine.release();
        }
    }

    public boolean isSpeakerphoneOn() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.isSpeakerphoneOn();
            engine.release();
        }
        return ret;
    }

    public boolean isMicrophoneMuted() {
        return AudioCaptureDevice.isMicrophoneMuted();
    }

    @Override
    public void onSpeakerReport(int event, long[] uids, int[] volumes, int count) {
        if (eventListener != null) {
            eventListener.onAudioVolume(event, uids, volumes, count);
        }
    }

    /**
     * 伴音消息
     */
    @Override
    public void onMixingEvent(int event) {
        if (eventListener != null) {
            eventListener.onAudioMixingEvent(event);
        }
    }

    /**
     * 伴音进度报告
     */
    @Override
    public void onMixingProgress(long position, long totalLength) {
        // updateProgress runs even when there is no listener, so the mixing state keeps updating.
        // The listener receives the AudioMixing object rather than the raw position and length.
        boolean shouldReport = audioMixing.updateProgress(position, totalLength);
        if (eventListener != null && shouldReport) {
            eventListener.onAudioMixingProgress(audioMixing);
        }
    }

    @Override
    public void onInfoMessage(String info) {
        if (eventListener != null) {
            eventListener.onDeviceEvent(2, info);
        }
    }

    @Override
    public void onErrorMessage(String error) {
        if (eventListener != null) {
            eventListener.onDeviceEvent(3, error);
        }
    }

    @Override
    public void onOpening() {
        if (eventListener != null) {
            eventListener.onDeviceEvent(1, "opening");
        }
    }

    @Override
    public void onClosed() {
        if (eventListener != null) {
            eventListener.onDeviceEvent(4, "closed");
        }
    }

    @Override
    public void onOpened() {
        if (eventListener != null) {
            eventListener.onDeviceEvent(5, "opened");
        }
    }

    /**
     * The native call always gets offset 0, so frameSize counts bytes from the start of data.
     */
    public boolean pushAudioFrame(long uid, byte[] data, int frameSize, long timestamp, int channels, boolean useExternalBuffer) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.pushAudioFrame(uid, data, 0, frameSize, timestamp, channels, useExternalBuffer);
            engine.release();
        }
        return ret;
    }

    public void updateClock(long timestamp, long nanoTime) {
        if (engine.acquire(false)) {
            engine.updateClock(timestamp, nanoTime);
            engine.release();
        }
    }

    public long getAudioTimestamp(long uid) {
        long ret = 0;
        if (engine.acquire(false)) {
            ret = engine.getAudioTimestamp(uid);
            engine.release();
        }
        return ret;
    }

    public void setAgcEnabled(boolean enabled) {
        if (engine.acquire(false)) {
            engine.setAgcEnabled(enabled);
            engine.release();
        }
    }

    public void setNsEnabled(boolean enabled) {
        if (engine.acquire(false)) {
            engine.setNsEnabled(enabled);
            engine.release();
        }
    }

    public boolean isAecEnabled() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.isAecEnabled();
            engine.release();
        }
        return ret;
    }

    public void setAudioMode(int mode) {
        if (engine.acquire(false)) {
            engine.setAudioMode(mode);
            engine.release();
        }
    }

    public int setInputGain(float gain) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setInputGain(gain);
            engine.release();
        }
        return ret;
    }

    public int setOutputGain(float gain) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setOutputGain(gain);
            engine.release();
        }
        return ret;
    }

    /**
     * -1 comes back both when no mixing has started and when the engine cannot be acquired.
     */
    public int getMixingProgress(long id) {
        int ret = -1;
        if (!audioMixing.isMixing()) { // 防止App在未发起伴音的情况下调用了进度查询
            return ret;
        }
        if (engine.acquire(false)) {
            ret = engine.getMixingProgress(id);
            engine.release();
        }
        return ret;
    }

    public void pauseAudio() {
        if (engine.acquire(false)) {
            engine.pauseAudio();
            engine.release();
        }
    }

    public void resumeAudio() {
        if (engine.acquire(false)) {
            engine.resumeAudio();
            engine.release();
        }
    }

    public boolean getJitterStats(long uid, AudioJitterStats stats) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.getJitterStats(uid, stats);
            engine.release();
        }
        return ret;
    }

    public boolean getReceiverStats(long uid, AudioReceiverStats stats) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.getReceiverStats(uid, stats);
            engine.release();
        }
        return ret;
    }

    public boolean getHandlerStats(AudioHandlerStats stats) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.getHandlerStats(stats);
            engine.release();
        }
        return ret;
    }

    public boolean getConfigStats(AudioConfigStats stats) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.getConfigStats(stats);
            engine.release();
        }
        return ret;
    }

    public boolean getStats(AudioStats stats) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.getStats(stats);
            engine.release();
        }
        return ret;
    }

    /**
     * Within the same acquire, a successful start also starts stream playout for uid 0.
     * stopRecordingFile stops that playout only when its own native stop returns 0.
     */
    public int startRecordingFile() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.startRecordingFile();
            if (ret == 0) {
                engine.startStreamPlayout(0L);
            }
            engine.release();
        }
        return ret;
    }

    public int stopRecordingFile() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.stopRecordingFile();
            if (ret == 0) {
                engine.stopStreamPlayout(0L);
            }
            engine.release();
        }
        return ret;
    }

    public int setPlayoutVolume(float volume) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setPlayoutVolume(volume);
            engine.release();
        }
        return ret;
    }

    /**
     * Mixing is marked as started only after the native start returns 0, which is what lets
     * getMixingProgress query the engine.
     */
    public int startMixing(String path, boolean isSending, boolean mixAux,
                           int playCount, float sendVolume) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.startMixing(path, isSending, mixAux,
                    playCount, sendVolume);
            if (ret == 0) {
                engine.startStreamPlayout(0L);
                audioMixing.markStarted();
            }
            engine.release();
        }
        return ret;
    }

    /**
     * Mixing is marked as stopped only when the native stop returns 0. After a failed stop,
     * isMixing stays true and progress queries still reach the engine.
     */
    public int stopMixing() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.stopMixing();
            if (ret == 0) {
                engine.stopStreamPlayout(0L);
                audioMixing.markStopped();
            }
            engine.release();
        }
        return ret;
    }

    public void setAudioRouting(int route) {
        if (engine.acquire(false)) {
            engine.setAudioRouting(route);
            engine.release();
        }
    }

    public int setPlayoutDelay(int delayMs) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setPlayoutDelay(delayMs);
            engine.release();
        }
        return ret;
    }

    public boolean setStreamGain(long uid, long gain) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.setStreamGain(uid, gain);
            engine.release();
        }
        return ret;
    }

    public boolean setStreamMute(long uid, boolean mute) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.setStreamMute(uid, mute);
            engine.release();
        }
        return ret;
    }

    /**
     * The native call fills the caller's array. The return value is the native result, or -1 when
     * the engine cannot be acquired.
     */
    public int getAudioLevels(long[] levels) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.getAudioLevels(levels);
            engine.release();
        }
        return ret;
    }

    public int setEchoGain(float delta) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setEchoGain(delta);
            engine.release();
        }
        return ret;
    }

    public int setVadMode(int trigger) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setVadMode(trigger);
            engine.release();
        }
        return ret;
    }

    public int setProcessingFlags(boolean enableAinr, boolean enableAGC) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setProcessingFlags(enableAinr, enableAGC);
            engine.release();
        }
        return ret;
    }

    /**
     * Passes the data, length, range and type straight to the engine, and returns -1 when the
     * engine cannot be acquired.
     */
    public int sendAudioData(byte[] data, int length, int range, int type) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.sendAudioData(data, length, range, type);
            engine.release();
        }
        return ret;
    }
}
