/*
 * Feeds externally supplied 16-bit PCM into the audio pipeline as if it came from a microphone.
 * writeSamples appends to a 57600-byte linear buffer under lock. A high-priority RecordThread
 * pulls one 10 ms frame per loop, paces itself by wall-clock time and hands each frame to the data
 * callback, or hands over silence when too little is buffered. Reading starts only after enough
 * data has been written. A watchdog on the DelayedRunner handler raises an error when no frames
 * are read for a sustained period. Writes need a prior startRecording; stopRecording drops the
 * buffer so that later writes fail.
 */
package com.netease.nrtc.voice.device.audio;

import android.os.SystemClock;

import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.DelayedRunner;
import com.netease.nrtc.voice.helper.VoiceCodecHelper;
import com.netease.nrtc.voice.device.AudioRecorder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MockAudioRecorder extends AudioRecorder {
    private AudioDataCallback dataCallback;
    private AudioRecorderListener listener;
    /**
     * Gates the record thread. It stays false until writeSamples has stored more than two chunks
     * totalling over 60 ms, and then stays true until initRecording resets it.
     */
    private AtomicBoolean running;
    private long writeCount;
    private long waitCount;
    private long droppedCount;
    private long lengthMs;
    private long readCount;
    private long emptyReadCount;
    /**
     * Guards buffer, readOffset, bufferedBytes, sampleRate, channelCount, readBuffer and counter,
     * which writers, the record thread and the watchdog all share.
     */
    private final Object lock;
    private byte[] buffer;
    private byte[] readBuffer;
    /**
     * Unread data occupies buffer[readOffset, readOffset + bufferedBytes); writes append after it
     * and reads consume from its front.
     */
    private int readOffset;
    private int bufferedBytes;
    private int sampleRate;
    private int channelCount;
    private RecordThread recordThread;
    private FrameCounter counter;
    /**
     * Kept so that startRecording can restore the callback that stopRecording sets to null.
     */
    private final AudioDataCallback initialDataCallback;
    private int stallCount;

    private static final class FrameCounter {
        int count;

        private FrameCounter() {
            count = 0;
        }
    }

    public MockAudioRecorder(AudioDataCallback dataCallback, AudioRecorderListener listener) {
        running = new AtomicBoolean(false);
        writeCount = 0L;
        waitCount = 0L;
        droppedCount = 0L;
        lengthMs = 0L;
        readCount = 0L;
        emptyReadCount = 0L;
        lock = new Object();
        buffer = null;
        readBuffer = null;
        readOffset = 0;
        bufferedBytes = 0;
        counter = new FrameCounter();
        this.dataCallback = dataCallback;
        this.initialDataCallback = dataCallback;
        this.listener = listener;
    }

    @Override
    public final boolean startRecording(int sampleRate, int numberOfChanel, int bit8or16) {
        Trace.i("MockAudioRecorder", "startRecording");

        // The old thread is told to stop but is not joined here.
        if (recordThread != null) {
            recordThread.stopThread();
            Trace.e("MockAudioRecorder", "audio thread is already running");
        }

        if (listener != null) {
            listener.onStarting();
        }

        initRecording();
        dataCallback = initialDataCallback;

        recordThread = new RecordThread("nrtc_audio_input");
        recordThread.start();

        if (listener != null) {
            listener.onStarted();
        }

        // The watchdog first fires 4 s after start and then every 2 s. Removing any pending run
        // first keeps a restart from leaving two chains running.
        DelayedRunner.getHandler().removeCallbacks(freezeWatchdog);
        DelayedRunner.postDelayed(freezeWatchdog, 4000L);


        return true;
    }

    @Override
    public final void stopRecording() {
        String errMsg;
        Trace.i("MockAudioRecorder", "stopRecording");

        DelayedRunner.getHandler().removeCallbacks(freezeWatchdog);

        if (recordThread != null) {
            recordThread.stopThread();
            // Waits at most 500 ms; on timeout it only logs an error, and the reference is still
            // cleared.
            if (!DelayedRunner.join(recordThread, 500L)) {
                errMsg = "Join of AudioRecordJavaThread timed out";
                Trace.e("MockAudioRecorder", errMsg);
            }

            recordThread = null;
        }

        // While buffer is null, any writeSamples call leaves its loop and returns -100, until the
        // next start.
        synchronized (lock) {
            buffer = null;
            readOffset = 0;
            bufferedBytes = 0;
        }

        Trace.i("MockAudioRecorder", "Write : " + writeCount + ", waited: " + waitCount + ", dropped: " + droppedCount + ",lengthMs:" + lengthMs);
        Trace.i("MockAudioRecorder", "Read : " + readCount + ", empty: " + emptyReadCount);
        dataCallback = null;
        if (listener != null) {
            listener.onStopped();
        }

    }

    private int initRecording() {
        Trace.i("MockAudioRecorder", "initRecording");

        writeCount = 0L;
        droppedCount = 0L;
        lengthMs = 0L;
        waitCount = 0L;
        emptyReadCount = 0L;
        readCount = 0L;
        running.set(false);
        stallCount = 0;
        synchronized (lock) {
            // Holds 300 ms of 48 kHz stereo 16-bit audio, for example, since each 10 ms frame is
            // 1920 bytes and 57600 / 1920 = 30.
            buffer = new byte[57600];
            readOffset = 0;
            bufferedBytes = 0;
            // With a zero format the record thread computes a frame size of 0 and skips the
            // callback until the first write sets the format.
            channelCount = 0;
            sampleRate = 0;
        }

        return 0;
    }

    private final Runnable freezeWatchdog = new Runnable() {

        @Override
        public final void run() {
            int frameCount;
            synchronized (lock) {
                // Read and reset under the lock, because the record thread increments the counter
                // under that same lock.
                frameCount = counter.count;
                counter.count = 0;
            }
            if (frameCount == 0) {
                // Counts consecutive checks that saw no frames. Values of 2000, 4000 and 6000 do
                // not exceed 6000, so the error fires on the fourth empty check in a row. After
                // that the watchdog stops rescheduling itself.
                if (2000 * (++stallCount) > 6000) {
                    Trace.e("MockAudioRecorder", "Recorder freezed.");
                    if (listener != null) {
                        listener.onError("Recorder freezed.");
                    }

                    return;
                }
            } else {
                stallCount = 0;
            }

            DelayedRunner.postDelayed(this, 2000L);
        }
    };

    private final class RecordThread extends Thread {
        private volatile boolean running;
        /**
         * Milliseconds owed to the 10 ms cadence. Negative values carry over, so a slow loop is
         * made up by shorter sleeps later.
         */
        private volatile int sleepDebt;
        private long lastReadTimeMs;

        RecordThread(String threadName) {
            super(threadName);
            running = true;
            sleepDebt = 0;
            lastReadTimeMs = 0L;

        }

        @Override
        public final void run() {
            int sampleRate = 0;
            int channels = 0;

            // -19 equals Process.THREAD_PRIORITY_URGENT_AUDIO.
            android.os.Process.setThreadPriority(-19);
            Trace.i("MockAudioRecorder", "AudioRecordThread" + DelayedRunner.getThreadId());

            while (running) {
                // Idles in 10 ms steps until enough input has been written; an interrupt here,
                // such as the one stopThread sends, ends the loop.
                if (!MockAudioRecorder.this.running.get()) {
                    try {
                        sleep(10L);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                int freq;
                if (lastReadTimeMs != 0L) {
                    // Example: if 13 ms passed since the last read, freq is -3 and the debt
                    // becomes -3 with no sleep. If the next loop took 4 ms, the debt becomes 6 - 3
                    // = 3 and the thread sleeps 3 ms.
                    freq = 10 - (int) (SystemClock.elapsedRealtime() - lastReadTimeMs);
                    sleepDebt += freq;
                    if (sleepDebt > 0) {
                        try {
                            sleep(sleepDebt);
                            sleepDebt = 0;
                        } catch (InterruptedException e) {
                            Trace.e("MockAudioRecorder", "interrupted audio record thread!");
                            break;
                        }
                    }
                }

                lastReadTimeMs = SystemClock.elapsedRealtime();

                int size;
                synchronized (lock) {
                    // Bytes in 10 ms of 16-bit audio: mono 16000 Hz gives 2 * 160 = 320, and
                    // stereo 48000 Hz gives 4 * 480 = 1920.
                    size = (channelCount << 1) * (MockAudioRecorder.this.sampleRate / 100);
                    // The buffer only grows, so it can be longer than size; the callback receives
                    // size to bound the valid data.
                    if (readBuffer == null || readBuffer.length < size) {
                        readBuffer = new byte[size];
                    }

                    if (buffer != null && bufferedBytes >= size) {
                        System.arraycopy(buffer, readOffset, readBuffer, 0, size);
                        readOffset += size;
                        bufferedBytes -= size;
                        ++readCount;
                        ++counter.count;
                    } else {
                        // When too little data is buffered, a zeroed frame is sent instead, so the
                        // callback still runs on every 10 ms loop.
                        Arrays.fill(readBuffer, (byte) 0);
                        ++emptyReadCount;
                    }

                    // The format is copied under the lock so the callback sees values that match
                    // the frame just taken.
                    sampleRate = MockAudioRecorder.this.sampleRate;
                    channels = MockAudioRecorder.this.channelCount;
                }

                if (size > 0 && dataCallback != null) {
                    dataCallback.onAudioData(readBuffer, size, sampleRate, channels);
                }
            }

            Trace.i("MockAudioRecorder", "audio thread stop");
        }

        final void stopThread() {
            Trace.i("MockAudioRecorder", "stopThread");
            running = false;
            interrupt();
        }
    }

    @Override
    public final int writeSamples(byte[] rawData, int numberOfSamples, int rate, int channels, int bytesPerSample, boolean shouldBlock) {
        // Only 16-bit PCM whose rate and channel count appear in the VoiceCodecHelper lists passes
        // these precondition checks.
        Preconditions.checkArgument(ArrayUtils.containsInt(VoiceCodecHelper.SAMPLE_RATES, rate), "audio sample rate illegality:" + rate);
        Preconditions.checkArgument(ArrayUtils.containsInt(VoiceCodecHelper.CHANNEL_COUNTS, channels), "audio channel illegality:" + channels);
        Preconditions.checkArgument(bytesPerSample == 2, "need pcm 16");

        while (numberOfSamples > 0) {
            synchronized (lock) {
                if (buffer == null) {
                    break;
                }

                // A format change discards all queued bytes, since they were sized for the old
                // frame layout.
                if (sampleRate != rate || channelCount != channels) {
                    sampleRate = rate;
                    channelCount = channels;
                    readOffset = 0;
                    bufferedBytes = 0;
                }

                int writeAvail = buffer.length - bufferedBytes - readOffset;
                // numberOfSamples counts 16-bit samples across all channels. For example, 960
                // samples of 48 kHz stereo need 1920 bytes and add 960 * 1000 / 96000 = 10 ms.
                int needBytes = numberOfSamples << 1;
                int lengthMs = numberOfSamples * 1000 / (rate * channels);
                // When the tail lacks room, the unread bytes move to the front, reclaiming space
                // that reads have already consumed.
                if (writeAvail < needBytes) {
                    System.arraycopy(buffer, readOffset, buffer, 0, bufferedBytes);
                    readOffset = 0;
                }

                int avail = buffer.length - bufferedBytes - readOffset;
                if (avail >= needBytes) {
                    System.arraycopy(rawData, 0, buffer, readOffset + bufferedBytes, needBytes);
                    bufferedBytes += needBytes;
                    ++writeCount;
                    this.lengthMs += lengthMs;
                    // Sets running to true once there have been more than two accepted chunks
                    // totalling over 60 ms; compareAndSet never turns it back to false.
                    running.compareAndSet(false, writeCount > 2L && this.lengthMs > 60L);
                    numberOfSamples = 0;
                } else if (shouldBlock) {
                    try {
                        // wait only once; if there is still no room afterwards the samples are dropped
                        shouldBlock = false;
                        // The wait equals the play time of the missing bytes: 640 bytes at 16 kHz
                        // mono is 640 * 1000 / 32000 = 20 ms, plus a 100 ms margin. lock.wait
                        // releases the lock so the record thread can drain meanwhile.
                        int waitTime = (needBytes - avail) * 1000 / (rate * channels << 1);
                        ++waitCount;
                        lock.wait(waitTime + 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    continue;
                } else {
                    ++droppedCount;
                    break;
                }
            }
        }

        // Returns 0 when all samples were stored or none were given, and -100 when they were
        // dropped, the buffer was gone or the wait was interrupted.
        return numberOfSamples <= 0 ? 0 : -100;
    }
}
