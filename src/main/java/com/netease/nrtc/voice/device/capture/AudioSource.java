/*
 * Captures 16-bit PCM from an Android AudioRecord and pushes fixed-size chunks to a DataCallback
 * from a dedicated thread, reporting lifecycle events to a StateListener. startRecording runs
 * initRecording to size the buffers and build the recorder with hardware effects and a routing
 * listener, starts recording, then launches CaptureThread and a freeze watchdog on
 * BackgroundExecutor. stopRecording undoes these in reverse order: cancel the watchdog, stop and
 * join the thread, release effects, release the recorder. The capture thread and watchdog share a
 * synchronized FrameCounter: the thread counts each delivered buffer and the watchdog takes and
 * clears the count every interval.
 */
package com.netease.nrtc.voice.device.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.MicrophoneInfo;
import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.base.HandlerUtils.BackgroundExecutor;
import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.RtcCode;
import com.netease.nrtc.voice.device.AudioDeviceUtils;
import com.netease.nrtc.voice.device.AudioEffectsPolicy;
import com.netease.nrtc.voice.device.AudioRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Use AudioRecord
 */
public class AudioSource extends AudioRecorder {
    private static final String TAG = "AudioSource";
    /**
     * Display id passed to every Trace call in this class.
     */
    private static final int DISPLAY_ID = -99998;

    private static final String AUDIO_RECORD_THREAD_NAME = "nrtc_audio_source";
    /**
     * Multiplier on AudioRecord's minimum buffer size when sizing the recorder's internal buffer
     * in initRecording.
     */
    private static final int BUFFER_SIZE_FACTOR = 2;
    /**
     * Watchdog timing: first check 2000 ms after start, then every 2000 ms; a freeze is reported
     * once consecutive empty intervals exceed 6000 ms, i.e. on the fourth empty check (4 × 2000 =
     * 8000 > 6000).
     */
    private static final long WATCHDOG_START_MS = 2000L;
    private static final int WATCHDOG_INTERVAL_MS = 2000;
    private static final int WATCHDOG_TOLERANCE_MS = 6000;

    /**
     * Receives every full captured buffer; may be null, in which case reads continue and frames
     * are still counted but nothing is delivered.
     */
    private final DataCallback dataSink;
    /**
     * Null is allowed; every call site checks it before calling.
     */
    private final StateListener callback;

    private Context context;

    /**
     * Hardware AEC/NS/AGC wrapper; every use checks it for null.
     */
    private HardwareAudioEffects effects;

    private AudioRecord recorder;
    private CaptureThread captureThread;

    private FrameCounter freezeCounter = new FrameCounter();
    /**
     * Consecutive watchdog intervals with no delivered frames; reset on each start and whenever
     * frames arrive between checks.
     */
    private int staleCount;
    /**
     * One read's worth of PCM; the same array is handed to dataSink on every frame and overwritten
     * by the next read.
     */
    private byte[] captureBuffer;
    /**
     * Zero block of captureBuffer's length, copied over it while muted.
     */
    private byte[] zeroBuffer;

    private AudioRouting.OnRoutingChangedListener routingListener;

    public AudioSource(Context context, DataCallback dataSink, StateListener callback) {
        Trace.logInfo(TAG, "Audio source use RtcAudioRecorder");
        this.context = context;
        this.dataSink = dataSink;
        this.callback = callback;
        this.effects = HardwareAudioEffects.create();
    }

    @Override
    public int readData(byte[] buffer, int samples, int sampleRate, int channel, int bytesPerSample, boolean blocking) {
        // Pull reads are not supported; audio is pushed through dataSink by the capture thread
        // instead.
        return RtcCode.ERR_INVALID_OPERATION;
    }

    /**
     * Returns frames per capture buffer on success, or -1 on missing permission, a failed
     * minimum-size query, or a recorder that cannot be created or initialized; startRecording
     * treats any value <= 0 as failure.
     */
    @SuppressLint("NewApi")
    private int initRecording(int audioSource, int sampleRate, int channels) {
        Trace.logInfo(TAG, DISPLAY_ID, "init (audioSource=" + audioSource + ", sampleRate=" + sampleRate + ", channels=" + channels + ")");
        if (!PermissionUtils.hasRecordAudioPermission(context)) {
            Trace.logError(TAG, DISPLAY_ID, "init err , No audio record permission!!");
            return -1;
        }

        if (recorder != null) {
            releaseRecorder();
            Trace.logWarn(TAG, DISPLAY_ID, "InitRecording called twice without StopRecording()");
        }

        // 16-bit PCM is 2 bytes per sample, so a frame is 2 bytes mono or 4 bytes stereo.
        final int bytesPerFrame = channels * (16 / 8);
        int bufferSizeMs = ConfigStore.getInt(ConfigKey.RECORD_BUFFER_MS, 10);
        Trace.logInfo(TAG, DISPLAY_ID, "initRecording bufferSizeMs=" + bufferSizeMs);
        // 48000 Hz with 10 ms gives 1000/10 = 100 and 48000/100 = 480 frames, 960 bytes mono. The
        // integer division needs bufferSizeMs from 1 to 1000, and periods not dividing 1000 are
        // rounded: 30 ms gives 1000/30 = 33 and 48000/33 = 1454 frames.
        int bufferSizeFrames = sampleRate / (1000 / bufferSizeMs);
        int bufferSizeBytes = bufferSizeFrames * bytesPerFrame;
        captureBuffer = new byte[bufferSizeBytes];

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSizeBytes);
        Trace.logDebug(TAG, DISPLAY_ID, "byteBuffer.capacity: " + byteBuffer.capacity());

        // The direct buffer's capacity equals bufferSizeBytes, so this matches captureBuffer's
        // length for the mute copy.
        zeroBuffer = new byte[byteBuffer.capacity()];
        Arrays.fill(zeroBuffer, (byte) 0);

        int channelConfig = channelsToEncoding(channels);
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        // These are the negative codes returned when the rate, channel and encoding combination is
        // not supported.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Trace.logError(TAG, DISPLAY_ID, "AudioRecord get mini buffer failed: " + minBufferSize);
            return -1;
        }
        Trace.logDebug(TAG, DISPLAY_ID, "AudioRecord default mini buffer: " + minBufferSize);

        // At least two minimum buffers and never less than one capture buffer; a minimum of 3840
        // bytes with 960-byte reads gives max(7680, 960) = 7680.
        int bufferSizeInBytes = Math.max(BUFFER_SIZE_FACTOR * minBufferSize, captureBuffer.length);
        Trace.logDebug(TAG, DISPLAY_ID, "bufferSizeInBytes: " + bufferSizeInBytes);

        // Both the builder and the constructor can throw on unsupported parameters; any recorder
        // already assigned is released and failure returned.
        try {
            createRecorder(audioSource, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            releaseRecorder();
            Trace.logError(TAG, DISPLAY_ID, e.getMessage());
            return -1;
        }

        // Creation can finish without throwing yet leave the recorder uninitialized, so the state
        // is checked explicitly.
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Trace.logError(TAG, DISPLAY_ID, "Failed to create a new AudioRecord instance");
            releaseRecorder();
            return -1;
        }

        // Routing changes are only logged; the listener is kept so releaseRecorder can detach it.
        if (DeviceUtils2.isAtLeastNougat()) {
            routingListener = new RoutingListener(TAG);
            recorder.addOnRoutingChangedListener(routingListener, null);
        }

        // Effects are attached only after every failure return above, so init failures never need
        // to release them.
        if (effects != null) {
            effects.setAecEnabled(AudioEffectsPolicy.isAecDefaultEnabled());
            effects.setNsEnabled(AudioEffectsPolicy.isNsDefaultEnabled());
            effects.setAgcEnabled(AudioEffectsPolicy.isAgcDefaultEnabled());
            effects.attachToAudioSession(recorder.getAudioSessionId());
        }

        logSessionInfo();
        logBufferSize();

        return bufferSizeFrames;
    }

    /**
     * Returns true when recording runs, including when a recorder already exists, and false after
     * reporting an init or start error. Order: onStarting, init, AudioRecord start and state
     * check, capture thread, onStarted, then the watchdog.
     */
    @Override
    public boolean startRecording(int audioSource, final int sampleRate, final int channels) {
        Trace.logInfo(TAG, DISPLAY_ID, "startRecording");
        if (recorder != null) {
            Trace.logError(TAG, "audio recorder is already running");
            return true;
        }
        // The leftover thread is only told to stop, not joined; it holds its own recorder
        // reference.
        if (captureThread != null) {
            captureThread.requestStop();
            Trace.logError(TAG, "audio thread is already running");
        }

        if (callback != null) {
            callback.onStarting();
        }

        int framesPerBuffer = initRecording(audioSource, sampleRate, channels);
        if (framesPerBuffer <= 0) {
            reportInitError("init audio recorder error");
            return false;
        }

        // Effects are attached by now, so each failure path below releases them before the
        // recorder.
        try {
            recorder.startRecording();
        } catch (IllegalStateException e) {
            Trace.logError(TAG, DISPLAY_ID, "AudioRecord.startRecording failed: " + e.getMessage());
            if (effects != null) {
                effects.release();
            }
            releaseRecorder();
            reportStartError("start audio recorder error");
            return false;
        }

        // A start that does not throw can still leave the recorder idle, so the state is verified
        // before the thread starts.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Trace.logError(TAG, "audio recoding state error");
            if (effects != null) {
                effects.release();
            }
            releaseRecorder();
            reportStartError("audio recoding state error");
            return false;
        }

        captureThread = new CaptureThread(AUDIO_RECORD_THREAD_NAME);
        captureThread.start();

        if (callback != null) {
            callback.onStarted();
        }
        staleCount = 0;
        BackgroundExecutor.postDelayed(freezeWatchdog, WATCHDOG_START_MS);

        return true;
    }

    /**
     * The watchdog is cancelled first so it cannot report a freeze while the thread winds down;
     * onStopped comes last.
     */
    @Override
    public void stopRecording() {
        Trace.logInfo(TAG, DISPLAY_ID, "stopRecording");
        BackgroundExecutor.getHandler().removeCallbacks(freezeWatchdog);

        if (captureThread != null) {
            captureThread.requestStop();
            // Waits up to 500 ms for the loop to see running == false; a blocking read can delay
            // it. On timeout the device is released and teardown continues anyway.
            if (!BackgroundExecutor.joinThread(captureThread, 500)) {
                Trace.logError(TAG, "Join of AudioRecordJavaThread timed out");
                AudioDeviceUtils.releaseAudioDevice(TAG);
            }

            captureThread = null;
        }
        Trace.logInfo(TAG, DISPLAY_ID, "stop audioThread done");

        if (effects != null) {
            effects.release();
        }
        Trace.logInfo(TAG, DISPLAY_ID, "stop hardwareEffects done");

        releaseRecorder();
        Trace.logInfo(TAG, DISPLAY_ID, "stop release audio resources done");

        if (callback != null) {
            callback.onStopped();
        }
    }

    @SuppressLint("NewApi")
    private void releaseRecorder() {
        if (recorder != null) {
            // The listener is only added on Nougat and later, so routingListener is non-null only
            // there.
            if (DeviceUtils2.isAtLeastMarshmallow() && routingListener != null) {
                recorder.removeOnRoutingChangedListener(routingListener);
                routingListener = null;
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Blocking read loop at urgent-audio priority. It copies the recorder reference at
     * construction, so releaseRecorder nulling the outer field does not reach the loop; running is
     * volatile so requestStop from another thread is seen at the next iteration.
     */
    private class CaptureThread extends Thread {
        private volatile boolean running;
        private final AudioRecord recorder;

        CaptureThread(String name) {
            super(name);
            this.recorder = AudioSource.this.recorder;
            running = true;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Trace.logInfo(TAG, DISPLAY_ID, "run audio capture thread " + BackgroundExecutor.currentThreadName());
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Trace.logError(TAG, DISPLAY_ID, " audio record thread exit, audio recording state error!");
                reportRuntimeError("audio record state error");
                return;
            }

            // Routed device and active microphones are logged once per start; an IOException from
            // getActiveMicrophones is only printed.
            if (DeviceUtils2.isAtLeastMarshmallow()) {
                AudioDeviceInfo device = recorder.getRoutedDevice();
                if (device != null) {
                    Trace.logInfo(TAG, DISPLAY_ID, "Routed device: " + AudioDeviceUtils.describeDevice(device));
                }
            }
            if (DeviceUtils2.isAtLeastPie()) {
                try {
                    List<MicrophoneInfo> microphones = recorder.getActiveMicrophones();
                    Trace.logInfo(TAG, "Active Microphone: ");
                    for (MicrophoneInfo mic : microphones) {
                        Trace.logInfo(TAG, "  " + AudioDeviceUtils.describeMicrophone(mic));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            while (running) {
                int bytesRead = recorder.read(captureBuffer, 0, captureBuffer.length);
                // Only full buffers are delivered. Short reads are dropped and the loop retries;
                // any negative code ends it.
                if (bytesRead == captureBuffer.length) {
                    // Timestamp on the elapsedRealtime clock, taken right after the read completes
                    // and passed with the frame.
                    long time = SystemClock.elapsedRealtime();
                    // While muted, deliver silence instead of the captured samples
                    if (microphoneMute) {
                        System.arraycopy(zeroBuffer, 0, captureBuffer, 0, captureBuffer.length);
                    }

                    if (dataSink != null) {
                        dataSink.onAudioData(captureBuffer, bytesRead, recorder.getSampleRate(), recorder.getChannelCount(), time);
                    }
                    // Counted even when muted or when dataSink is null, so muting never trips the
                    // freeze watchdog.
                    freezeCounter.increment();
                } else {
                    if (bytesRead < 0) {
                        running = false;
                        reportRuntimeError("audio record read data error");
                    }
                }
            }

            // The recorder is stopped on this thread after the loop; the catch covers a recorder
            // already released by stopRecording after a join timeout.
            try {
                if (recorder != null) {
                    recorder.stop();
                }
            } catch (IllegalStateException | NullPointerException e) {
                Trace.logError(TAG, DISPLAY_ID, "AudioRecord.stop failed: " + e.getMessage());
            }
        }

        /**
         * Only sets the flag; the caller must join to wait for the loop and the final stop.
         */
        void requestStop() {
            Trace.logInfo(TAG, DISPLAY_ID, "stop audio capture thread!");
            running = false;
        }
    }

    /**
     * Frames delivered since the watchdog's last check; synchronized because the capture thread
     * increments it while the watchdog thread reads and clears it.
     */
    private static class FrameCounter {
        private int count = 0;

        synchronized void increment() {
            count++;
        }

        synchronized int takeAndReset() {
            int old = count;
            count = 0;
            return old;
        }
    }

    /**
     * 1 maps to mono and every other count, including 0 or more than 2, to stereo.
     */
    private int channelsToEncoding(int channels) {
        switch (channels) {
            case 1:
                return AudioFormat.CHANNEL_IN_MONO;
            case 2:
                return AudioFormat.CHANNEL_IN_STEREO;
            default:
                return AudioFormat.CHANNEL_IN_STEREO;
        }
    }

    /**
     * Uses AudioRecord.Builder on Marshmallow and later, the plain constructor before; exceptions
     * from either reach initRecording's catch.
     */
    @SuppressLint("NewApi")
    private void createRecorder(int audioSource, int sampleRate, int channelConfig, int encoding,
                                int bufferSizeInBytes)
            throws IllegalArgumentException, UnsupportedOperationException {
        if (DeviceUtils2.isAtLeastMarshmallow()) {
            recorder = new AudioRecord.Builder()
                    .setAudioSource(audioSource)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(encoding)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig)
                            .build())
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .build();
        } else {
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, encoding,
                    bufferSizeInBytes);
        }
    }

    private void logSessionInfo() {
        Trace.logInfo(TAG, DISPLAY_ID, "Session ID: " + recorder.getAudioSessionId()
                + ", channels: " + recorder.getChannelCount()
                + ", sample rate: " + recorder.getSampleRate());
    }

    @SuppressLint("NewApi")
    private void logBufferSize() {
        try {
            if (DeviceUtils2.isAtLeastMarshmallow()) {
                int size = recorder.getBufferSizeInFrames();
                Trace.logInfo(TAG, DISPLAY_ID, "Buffer size in frames: " + size);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Init, start and runtime failures all release the audio device and report onError; only the
     * message prefix differs.
     */
    private void reportInitError(String error) {
        Trace.logError(TAG, DISPLAY_ID, "Init recording error: " + error);
        AudioDeviceUtils.releaseAudioDevice(TAG);
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void reportStartError(String error) {
        Trace.logError(TAG, DISPLAY_ID, "Start recording error: " + error);
        AudioDeviceUtils.releaseAudioDevice(TAG);
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void reportRuntimeError(String error) {
        Trace.logError(TAG, DISPLAY_ID, "Run-time recording error: " + error);
        AudioDeviceUtils.releaseAudioDevice(TAG);
        if (callback != null) {
            callback.onError(error);
        }
    }

    /**
     * A freeze is reported through onWarning, not onError, and leaves the recorder and thread
     * running.
     */
    private void reportFreezeError(String error) {
        Trace.logError(TAG, DISPLAY_ID, "Run-time recording error: " + error);
        AudioDeviceUtils.releaseAudioDevice(TAG);
        if (callback != null) {
            callback.onWarning(error);
        }
    }

    /**
     * Runs on BackgroundExecutor, rescheduling itself until a freeze is reported or stopRecording
     * removes it. With no frames at all, the checks at 2, 4 and 6 s give 2000, 4000 and 6000 ms,
     * not over tolerance; the 8 s check gives 8000 > 6000 and reports. Any interval with frames
     * resets the count.
     */
    private final Runnable freezeWatchdog = new Runnable() {
        @Override
        public void run() {
            if (freezeCounter.takeAndReset() == 0) {
                staleCount++;
                final int stalledForMs = staleCount * WATCHDOG_INTERVAL_MS;
                // If the capturer remains stalled for longer than WATCHDOG_TOLERANCE_MS, we report frozen.
                if (stalledForMs > WATCHDOG_TOLERANCE_MS) {
                    reportFreezeError("Recorder freezed.");
                    return;
                }
            } else {
                staleCount = 0;
            }
            BackgroundExecutor.postDelayed(this, WATCHDOG_INTERVAL_MS);
        }
    };

}
