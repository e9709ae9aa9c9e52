/*
 * Captures microphone audio on Android through AudioRecord and hands it, in 10 ms blocks of 16-bit
 * PCM, to an AudioDataCallback. startRecording builds the recorder (initRecording), starts it,
 * launches a ReadThread and schedules a freeze check on DelayedRunner every 2 s. stopRecording
 * undoes these steps in reverse. The read thread and the freeze checker share a counter of
 * delivered frames under its own lock. Failures are reported through AudioRecorderListener: init,
 * start and read errors go to onError, and a freeze goes to onInfo.
 */
package com.netease.nrtc.voice.device.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.base.ApiLevel;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.DelayedRunner;
import com.netease.nrtc.voice.device.AudioDeviceUtil;
import com.netease.nrtc.voice.device.AudioEffectsPolicy;
import com.netease.nrtc.voice.device.AudioRecorder;

import java.nio.ByteBuffer;

/**
 * 采集数据源
 */
public final class AudioRecordSource
    extends AudioRecorder
{
    private static final String TAG = "AudioSource";

    /**
     * Created by initRecording and nulled by releaseRecorder; a non-null value makes
     * startRecording treat the source as already running.
     */
    private AudioRecord audioRecord;

    private ReadThread readThread;

    /**
     * Holds exactly one 10 ms block, sized in initRecording; the read thread fills and delivers it
     * in place, so the callback must copy the data if it keeps it.
     */
    private byte[] buffer;

    /**
     * Stays null below API 16, which is why every use checks for null first.
     */
    private AudioEffects effects;

    private AudioDataCallback dataSink;

    private AudioRecorderListener listener;

    private ByteBuffer byteBuffer;

    private Context context;

    // Recording is considered frozen after more than |AUDIO_RECORDING_ERROR_LIMIT|
    // successive checks without any recorded frame.
    private static final int AUDIO_RECORDING_ERROR_LIMIT = 3;

    /**
     * Audio thread which keeps calling AudioRecord.read() waiting for audio
     * to be recorded. Feeds recorded data to the data callback.
     */

    private class ReadThread
        extends Thread
    {
        /**
         * Volatile because stopThread writes it from another thread and the read loop polls it.
         */
        private volatile boolean running = true;
        private final AudioRecord audioRecord;

        ReadThread(String name)
        {
            super(name);
            // Keeps its own reference, so releaseRecorder nulling the outer field does not change
            // the recorder this thread reads from and stops.
            this.audioRecord = AudioRecordSource.this.audioRecord;
        }

        @Override
        public void run()
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Trace.info(TAG, "run audio capture thread " + DelayedRunner.currentThreadInfo());
            // startRecording already checked this state, but it is checked again here; if the
            // recorder is not recording, the thread ends at once with a run error.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
            {
                Trace.error(TAG, " audio record thread exit, audio recording state error!");
                reportRunError("audio record state error");
                return;
            }
            if (ApiLevel.isAtLeast(23))
            {
                final AudioDeviceInfo device = audioRecord.getRoutedDevice();
                if (device != null)
                {
                    Trace.info(TAG, "Routed device: " + AudioDeviceUtil.deviceToString(device));
                }
            }
            while (running)
            {
                // Read data from audio buffer.
                int bytesRead = audioRecord.read(buffer, 0, buffer.length);
                // Only full 10 ms frames are delivered. Short reads are dropped and the loop keeps
                // reading, while any negative code ends the loop and is reported.
                if (bytesRead == buffer.length)
                {
                    long audioQueueTimestamp = SystemClock.elapsedRealtime();
                    // The muted flag replaces the captured samples with the zero-filled array
                    // after the read, so the callback still gets a frame on every tick, only
                    // silent.
                    if (microphoneMuted)
                    {
                        System.arraycopy(mutedBuffer, 0, buffer, 0, buffer.length);
                    }
                    if (null != dataSink)
                    {
                        dataSink.onAudioData(buffer, bytesRead, audioRecord.getSampleRate(), audioRecord.getChannelCount());
                    }
                    // Counting delivered frames lets the freeze checker tell a live recorder from
                    // one that returns short reads or blocks.
                    synchronized (frameCounter)
                    {
                        frameCounter.frameCount++;
                    }
                }
                else if (bytesRead < 0)
                {
                    running = false;
                    reportRunError("audio record read data error");
                }
            }
            try
            {
                if (audioRecord != null)
                {
                    // The thread stops its own recorder when the loop ends, whether stopThread or
                    // a read error ended it; stopRecording only releases the recorder after the
                    // join.
                    audioRecord.stop();
                }
            }
            catch (IllegalStateException | NullPointerException e)
            {
                Trace.error(TAG, "AudioRecord.stop failed: " + e.getMessage());
            }

        }

        // Stops the inner thread loop, which then calls AudioRecord.stop().
        // Does not block the calling thread.
        void stopThread()
        {
            Trace.info(TAG, "stop audio capture thread!");
            running = false;
        }
    }

    /**
     * A mutable holder object, so both threads can lock on it and reset its count.
     */
    private static final class FrameCounter
    {
        int frameCount = 0;
    }

    private final FrameCounter frameCounter = new FrameCounter();

    private AudioRouting.OnRoutingChangedListener routingListener;

    private byte[] mutedBuffer;

    private int freezeTicks;

    /**
     * Runs on DelayedRunner every 2 s. Each run takes the count of frames delivered since the last
     * run and resets it to zero. freezeTicks counts runs in a row that saw no frame, and any frame
     * resets it. The check passes only when freezeTicks exceeds AUDIO_RECORDING_ERROR_LIMIT, so
     * with a limit of 3 the freeze is reported on the 4th empty run, about 8 s into a stall. After
     * reporting, the checker does not reschedule itself.
     */
    private final Runnable freezeChecker = new Runnable()
    {
        @Override
        public void run()
        {
            // Check if freezed frames exist.
            final int frameCount;
            synchronized (frameCounter)
            {
                frameCount = frameCounter.frameCount;
                frameCounter.frameCount = 0;
            }
            if (frameCount == 0)
            {
                freezeTicks++;
                // Multiplying both sides by 2000 has no effect on the result; this is just
                // freezeTicks > AUDIO_RECORDING_ERROR_LIMIT.
                if (freezeTicks * 2000 > AUDIO_RECORDING_ERROR_LIMIT * 2000)
                {
                    reportFreeze("Recorder freezed.");
                    freezeTicks = 0;
                    return;
                }
            }
            else
            {
                freezeTicks = 0;
            }
            DelayedRunner.postDelayed(this, 2000L);
        }
    };

    public AudioRecordSource(Context context, AudioDataCallback dataCallback, AudioRecorderListener listener)
    {
        super();
        Trace.info(TAG, "Audio source use RtcAudioRecorder");

        this.context = context;
        this.dataSink = dataCallback;
        this.listener = listener;
        AudioEffects hardwareEffects = null;
        // Hardware AEC/NS/AGC effects are created only on API 16 and up; otherwise effects stays
        // null and recording proceeds without them.
        if (!ApiLevel.isAtLeast(16))
        {
            Trace.error("AudioEffectsHardware", "API level 16 or higher is required!");
        }
        else
        {
            hardwareEffects = new AudioEffects();
        }
        effects = hardwareEffects;
    }

    @SuppressLint("NewApi")
    private int initRecording(int audioSource, int sampleRate, int channels)
    {
        Trace.info(TAG, "AudioRecord(" + "audioSource=" + audioSource + ", sampleRate=" + sampleRate + ", channels=" + channels + ")"
        );
        if (!PermissionUtils.hasRecordAudioPermission(context))
        {
            Trace.error(TAG, "No audio record permission!!");
            return -1;
        }
        if (audioRecord != null)
        {
            // Releases a recorder left from an earlier init before a new one replaces it.
            releaseRecorder();
            Trace.warn(TAG, "InitRecording called twice without StopRecording()");
        }
        // 10ms frames of 16-bit samples => buffer size is 2 * <num audio channels> * <frames in 10ms>.
        final int bytesPerFrame = channels * 2;
        final int framesPer10ms = sampleRate / 100;
        buffer = new byte[bytesPerFrame * framesPer10ms];
        byteBuffer = ByteBuffer.allocateDirect(bytesPerFrame * framesPer10ms);
        Trace.debug(TAG, "byteBuffer.capacity: " + byteBuffer.capacity());
        mutedBuffer = new byte[byteBuffer.capacity()];
        // Ask Android for the minimum buffer size for this format.

        final int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

        final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        // getMinBufferSize signals an unsupported format with these negative codes rather than by
        // throwing.
        if ((minBufferSize == AudioRecord.ERROR) || (minBufferSize == AudioRecord.ERROR_BAD_VALUE))
        {
            Trace.error(TAG, "AudioRecord get mini buffer failed: " + minBufferSize);
            return -1;
        }
        Trace.debug(TAG, "AudioRecord default mini buffer: " + minBufferSize);

        // Use a larger buffer size than the minimum required when creating the
        // AudioRecord instance.
        int bufferSizeInBytes = Math.max(2 * minBufferSize, buffer.length);
        Trace.debug(TAG, "bufferSizeInBytes: " + bufferSizeInBytes);
        try
        {
            // API 23 and up use the Builder; older levels use the constructor with the same
            // source, rate, channel mask and buffer size.
            if (ApiLevel.isAtLeast(23))
            {
                audioRecord = new AudioRecord.Builder()
                    .setAudioSource(audioSource)
                    .setAudioFormat(
                        new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .build();
            }
            else
            {
                audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
            }
        }
        catch (IllegalArgumentException | UnsupportedOperationException e)
        {
            releaseRecorder();
            Trace.error(TAG, e.getMessage());
            return -1;
        }
        // A constructor can return an object that failed to initialize without throwing, so the
        // state is checked here as well.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
        {
            Trace.error(TAG, "Failed to create a new AudioRecord instance");
            releaseRecorder();
            return -1;
        }

        // The routing listener only logs device changes. It is attached only on API 24 and up, and
        // releaseRecorder detaches it.
        if (ApiLevel.isAtLeast(24))
        {
            routingListener = new RoutingChangedListener(TAG);
            audioRecord.addOnRoutingChangedListener(routingListener, null);
        }

        // AEC and NS follow AudioEffectsPolicy, and AGC is always off. The effects bind to this
        // recorder's audio session, so they must be enabled after the recorder is created.
        if (null != effects)
        {
            effects.setAEC(AudioEffectsPolicy.isAecEnabled());
            effects.setNS(AudioEffectsPolicy.isNsEnabled());
            effects.setAGC(false);
            effects.enable(audioRecord.getAudioSessionId());
        }

        Trace.info(
            TAG, "Session ID: " + audioRecord.getAudioSessionId() + ", " + "channels: " + audioRecord.getChannelCount() + ", " + "sample rate: "
                 + audioRecord.getSampleRate()
        );
        // getBufferSizeInFrames is only logged, so its failure is printed and ignored.
        try
        {
            if (ApiLevel.isAtLeast(23))
            {
                Trace.info(TAG, "Buffer size in frames: " + audioRecord.getBufferSizeInFrames());
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        return framesPer10ms;
    }

    @SuppressLint("NewApi")
    private void releaseRecorder()
    {
        // Safe to call repeatedly, because it does nothing once audioRecord is null.
        if (audioRecord != null)
        {
            if (ApiLevel.isAtLeast(23) && routingListener != null)
            {
                audioRecord.removeOnRoutingChangedListener(routingListener);
                routingListener = null;
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    @Override
    public int writeSamples(byte[] lin, int offset, int size, int sampleRate, int channels, boolean isFloat)
    {
        return -700;
    }

    @Override
    public boolean startRecording(int audioSource, int sampleRate, int channels)
    {
        Trace.info(TAG, "startRecording");

        if (audioRecord != null)
        {
            Trace.error(TAG, "audio recorder is already running");
            return true;
        }
        if (readThread != null)
        {
            // Only signals the old thread to stop; it is not joined here.
            readThread.stopThread();
            Trace.error(TAG,"audio thread is already running");
        }

        if (listener != null) listener.onStarting();

        if (initRecording(audioSource,sampleRate,channels) <= 0)
        {
            reportInitError("init audio recorder error");
            return false;
        }
        try
        {
            audioRecord.startRecording();
        }
        catch (IllegalStateException e)
        {
            Trace.error(TAG, "AudioRecord.startRecording failed: " + e.getMessage());
            if (null != effects) effects.release();
            releaseRecorder();
            reportStartError("start audio recorder error");
            return false;
        }
        // startRecording can return without throwing and still not be recording, so the state is
        // checked before the read thread is started.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
        {
            Trace.error(TAG, "audio recoding state error");
            if (null != effects) effects.release();
            releaseRecorder();
            reportStartError("audio recoding state error");
            return false;
        }

        readThread = new ReadThread("nrtc_audio_source");
        readThread.start();
        if (listener != null) listener.onStarted();
        // The freeze count is reset before the first check is scheduled, so stalls from an earlier
        // session are not counted.
        freezeTicks = 0;
        DelayedRunner.postDelayed(freezeChecker, 2000L);
        return true;
    }

    @Override
    public void stopRecording()
    {
        Trace.info(TAG, "stopRecording");

        DelayedRunner.getHandler().removeCallbacks(freezeChecker);

        if (readThread != null)
        {
            // Stops the read thread from reading more data.
            readThread.stopThread();
            // joins readThread
            if (!DelayedRunner.join(readThread, 500L))
            {
                Trace.error(TAG, "Join of AudioRecordJavaThread timed out");
                AudioDeviceUtil.logAudioState(TAG);
            }
            readThread = null;
        }

        Trace.info(TAG, "stop audioThread done");

        if (null != effects)
        {
            effects.release();
        }

        Trace.info(TAG, "stop hardwareEffects done");

        releaseRecorder();
        Trace.info(TAG, "stop release audio resources done");

        // Clearing the callback means the read thread delivers no more frames to it.
        dataSink = null;
        if (listener != null) listener.onStopped();
    }

    private void reportInitError(String msg)
    {
        Trace.error(TAG, "Init recording error: " + msg);
        AudioDeviceUtil.logAudioState(TAG);
        if (listener != null) listener.onError(msg);
    }

    private void reportStartError(String msg)
    {
        Trace.error(TAG, "Start recording error: " + msg);
        AudioDeviceUtil.logAudioState(TAG);
        if (listener != null) listener.onError(msg);
    }

    /**
     * Unlike the other report methods, a freeze goes to onInfo rather than onError.
     */
    private void reportFreeze(String msg)
    {
        Trace.error(TAG, "Run-time recording error: " + msg);
        AudioDeviceUtil.logAudioState(TAG);
        if (listener != null) listener.onInfo(msg);
    }

    private void reportRunError(String msg)
    {
        Trace.error(TAG, "Run-time recording error: " + msg);
        AudioDeviceUtil.logAudioState(TAG);
        if (listener != null) listener.onError(msg);
    }
}
