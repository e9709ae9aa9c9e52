/*
 * Plays the recorder role without a microphone. readData copies caller-supplied 16-bit PCM into an
 * internal 57600-byte buffer, and a background thread drains it in 10 ms chunks to the
 * DataCallback, sending silence when too little is queued. bufferLock guards the buffer, its read
 * position, its fill level and the current format, all shared by the caller's thread and the
 * record thread. startRecording must run first: it allocates the buffer, starts the thread and
 * schedules a watchdog that warns through the StateListener when real chunks stop. stopRecording
 * ends the thread, drops the buffer and clears the callback.
 */
package com.netease.nrtc.voice.device.capture;

import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.HandlerUtils.BackgroundExecutor;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.RtcCode;
import com.netease.nrtc.voice.config.AudioDeviceConfig;
import com.netease.nrtc.voice.device.AudioRecorder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class MockAudioRecorder extends AudioRecorder {

    private AudioRecorder.StateListener stateListener;
    private AudioRecorder.DataCallback dataCallback;
    /**
     * Kept so that startRecording can restore dataCallback after stopRecording has set it to null.
     */
    private final AudioRecorder.DataCallback initialDataCallback;
    /**
     * Turns true once enough has been written and stays true until initRecording runs; until then
     * the record thread only sleeps and delivers nothing.
     */
    private AtomicBoolean hasEnoughData = new AtomicBoolean(false);
    private AudioRecordThread recordThread;
    /**
     * Counts real chunks delivered by the record thread; the watchdog reads it and zeroes it on
     * each check.
     */
    private CallbackCounter stallCounter = new CallbackCounter();
    private int stallTicks;

    // stats
    private long writeCount = 0;
    private long waitCount = 0;
    private long droppedCount = 0;
    private long bufferedMs = 0;

    private long readCount = 0;
    private long emptyReadCount = 0;

    private byte[] buffer = null;
    /**
     * Queued data occupies buffer[readPos, readPos + bufferedBytes), so new data can only be
     * appended into the tail after that range.
     */
    private int readPos = 0;
    private int bufferedBytes = 0;
    private int sampleRate;
    private int channels;
    private final Object bufferLock = new Object();
    private byte[] readBuffer = null;

    public MockAudioRecorder(DataCallback dataCallback, StateListener stateListener){
        this.dataCallback = dataCallback;
        this.initialDataCallback = dataCallback;
        this.stateListener = stateListener;
    }

    @Override
    public boolean startRecording(int audioSource, int sampleRate, int channels) {
        Trace.logInfo("MockAudioRecorder", "startRecording");
        // The old thread is only signalled to stop, not joined, before a new one replaces it.
        if(recordThread != null) {
            recordThread.stopThread();
            Trace.logError("MockAudioRecorder","audio thread is already running");
        }
        if (stateListener != null) {
            stateListener.onStarting();
        }
        if (initRecording() < 0) {
            if (stateListener != null) {
                stateListener.onError("init audio recorder error");
            }
            return false;
        }
        dataCallback = initialDataCallback;
        recordThread = new AudioRecordThread("nrtc_audio_input");
        recordThread.start();
        if(stateListener != null){
            stateListener.onStarted();
        }
        // Removing the watchdog first keeps a single one pending across restarts; its first check
        // runs 4 s after start and later checks every 2 s.
        BackgroundExecutor.getHandler().removeCallbacks(stallWatchdog);
        BackgroundExecutor.postDelayed(stallWatchdog, 4000);
        return true;
    }

    @Override
    public void stopRecording() {
        Trace.logInfo("MockAudioRecorder", "stopRecording");
        // The watchdog is removed first so it cannot report a stall that stopping itself causes.
        BackgroundExecutor.getHandler().removeCallbacks(stallWatchdog);
        if (recordThread != null) {
            recordThread.stopThread();
            // After the 500 ms join timeout the thread is dropped anyway; its loop still ends once
            // it sees running set to false.
            if (!BackgroundExecutor.joinThread(recordThread,500)) {
                Trace.logError("MockAudioRecorder", "Join of AudioRecordJavaThread timed out");
            }
            recordThread = null;
        }

        // With buffer null, every later readData returns ERR_NO_AVAILABLE_BUFFER until the next
        // start.
        synchronized (bufferLock) {
            buffer = null;
            readPos = 0;
            bufferedBytes = 0;
        }
        logWriteStats();
        logReadStats();
        dataCallback = null;
        if (stateListener != null) {
            stateListener.onStopped();
        }
    }

    private void logWriteStats() {
        Trace.logInfo("MockAudioRecorder", "Write : " + writeCount + ", waited: " + waitCount
                + ", dropped: " + droppedCount + ",lengthMs:" + bufferedMs);
    }

    private void logReadStats() {
        Trace.logInfo("MockAudioRecorder", "Read : " + readCount + ", empty: " + emptyReadCount);
    }

    private int initRecording() {
        Trace.logInfo("MockAudioRecorder", "initRecording");
        writeCount = 0;
        droppedCount = 0;
        bufferedMs = 0;
        waitCount = 0;
        emptyReadCount = 0;
        readCount = 0;
        stallTicks = 0;
        hasEnoughData.set(false);
        synchronized (bufferLock) {
            // 57600 bytes hold 300 ms of 48 kHz stereo PCM16, which is 192000 bytes per second.
            // Zeroing the format forces the first readData into its format-change branch, so the
            // buffer adopts the caller's rate and channel count.
            buffer = new byte[57600];
            readPos = 0;
            bufferedBytes = 0;
            channels = 0;
            sampleRate = 0;
        }
        return 0;
    }

    private static class CallbackCounter {
        private int count;

        CallbackCounter() {
            count = 0;
        }

        synchronized void increment() {
            count++;
        }

        /**
         * Returns the count since the previous call and resets it, so each watchdog check sees
         * only its own window.
         */
        synchronized int consumeCount() {
            int currentCount = count;
            count = 0;
            return currentCount;
        }
    }


    private final Runnable stallWatchdog = new Runnable() {
        @Override
        public void run() {
            // stallTicks counts consecutive checks with no real chunk, and any delivery resets it.
            // At 4 ticks, 8000 > 6000 triggers the warning, so from a silent start it fires 10 s
            // in (checks at 4, 6, 8 and 10 s). After warning, the watchdog does not reschedule
            // itself until the next startRecording.
            int callbackCount = stallCounter.consumeCount();
            if (callbackCount == 0) {
                stallTicks++;
                int playoutTimeoutMs = stallTicks * 2000;
                if (playoutTimeoutMs > 6 * 1000) {
                    Trace.logError("MockAudioRecorder", "Recorder freezed.");
                    if (stateListener != null) {
                        stateListener.onWarning("Recorder freezed.");
                    }
                    return;
                }
            } else {
                stallTicks = 0;
            }
            BackgroundExecutor.postDelayed(this, 2000);
        }
    };


    @Override
    public int readData(byte[] buffer, int samples, int sampleRateHz, int channel, int bytesPerSample, boolean blocking) {
        // Writes rather than reads: samples counts 16-bit values across all channels, and the
        // bytes are appended for the record thread to drain.
        Preconditions.checkArgument(ArrayUtils.contains(AudioDeviceConfig.SUPPORTED_SAMPLE_RATES, sampleRateHz), "audio sample rate illegality:" + sampleRateHz);
        Preconditions.checkArgument(ArrayUtils.contains(AudioDeviceConfig.CHANNEL_COUNTS, channel), "audio channel illegality:" + channel);
        Preconditions.checkArgument(bytesPerSample == 2, "need pcm 16");

        int bytesNeeded, bytesCanWrite, bytesReadyToRead, waitTime;
        long durationMs;
        int dataLen = samples;

        while (dataLen > 0) {
            synchronized (bufferLock) {
                if (this.buffer == null) {
                    return RtcCode.ERR_NO_AVAILABLE_BUFFER;
                }

                // A format change discards queued bytes because they no longer match; the record
                // thread uses the new format for its next chunk.
                if (this.sampleRate != sampleRateHz || this.channels != channel) {
                    this.sampleRate = sampleRateHz;
                    this.channels = channel;
                    readPos = 0;
                    bufferedBytes = 0;
                }

                bytesCanWrite = this.buffer.length - bufferedBytes - readPos;
                // Example: at 48 kHz stereo, 960 samples give 1920 bytes and 960*1000/96000 = 10
                // ms.
                bytesNeeded = dataLen * 2;
                durationMs = dataLen * 1000 / (sampleRateHz * channel);
                // When the tail is too short, unread bytes slide to the front of the buffer;
                // System.arraycopy handles the overlapping ranges.
                if (bytesCanWrite < bytesNeeded) {
                    System.arraycopy(this.buffer, readPos, this.buffer, 0, bufferedBytes);
                    readPos = 0;
                }
                bytesCanWrite = this.buffer.length - bufferedBytes - readPos;
                if (bytesCanWrite >= bytesNeeded) {
                    System.arraycopy(buffer, 0, this.buffer, readPos + bufferedBytes, bytesNeeded);
                    bufferedBytes += bytesNeeded;
                    dataLen = 0;
                    writeCount++;
                    bufferedMs += durationMs;
                    // bufferedMs is the total duration written since start, not the current fill,
                    // and this is the only place the flag is raised. With 10 ms frames it flips on
                    // the 7th write, because after six writes the total is 60, which is not above
                    // 60.
                    hasEnoughData.compareAndSet(false, writeCount > 2 && bufferedMs > 60);
                } else if (!blocking) {
                    // Without blocking, a frame that does not fit is dropped whole rather than
                    // split.
                    droppedCount++;
                    break;
                } else {
                    try {
                        // Cleared so the loop waits at most once; if there is still not enough
                        // room after the wait, the next pass drops the frame.
                        blocking = false;
                        bytesReadyToRead = sampleRateHz * channel * 2;
                        // Waits for the missing bytes at the stream rate plus 100 ms: being 1920
                        // bytes short at 48 kHz stereo gives 1920*1000/192000 + 100 = 110 ms.
                        waitTime = (bytesNeeded - bytesCanWrite) * 1000 / bytesReadyToRead + 100;
                        waitCount++;
                        bufferLock.wait(waitTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
        // Returns 0 only when the whole frame was copied; otherwise the frame was dropped or there
        // was no buffer.
        return (dataLen > 0) ? RtcCode.ERR_NO_AVAILABLE_BUFFER : 0;
    }

    private class AudioRecordThread extends Thread{

        private volatile boolean running = true;
        private volatile int sleepDebtMs = 0;
        private long lastWakeMs = 0;

        AudioRecordThread(String name){
            super(name);
        }

        @Override
        public void run(){
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Trace.logInfo("MockAudioRecorder", "AudioRecordThread" + BackgroundExecutor.getThreadInfo());
            while(running){
                int chunkBytes, bytesCanRead = 0;
                if (hasEnoughData.get()) {
                    if (lastWakeMs != 0) {
                        // Paces delivery to one chunk per 10 ms on average, and sleepDebtMs goes
                        // negative when an iteration overruns. Example: a 14 ms gap since the last
                        // wake gives -4 and no sleep; a following 3 ms gap gives 7, making the
                        // debt 3, so the thread sleeps 3 ms.
                        int sleepMs = 10 - (int) (SystemClock.elapsedRealtime() - lastWakeMs);
                        sleepDebtMs += sleepMs;
                        if (sleepDebtMs > 0) {
                            try {
                                Thread.sleep(sleepDebtMs);
                                sleepDebtMs = 0;
                            } catch (InterruptedException e) {
                                Trace.logError("MockAudioRecorder", "interrupted audio record thread!");
                                break;
                            }
                        }
                    }
                    lastWakeMs = SystemClock.elapsedRealtime();

                    int sampleRate = 0;
                    int channels = 0;
                    synchronized (bufferLock) {
                        // One 10 ms chunk is 2 bytes × channels × rate/100, for example 1920 bytes
                        // at 48 kHz stereo. readBuffer only grows and is reused, so a callback
                        // that keeps the array will see it overwritten on the next tick.
                        chunkBytes = 2 * MockAudioRecorder.this.channels * (MockAudioRecorder.this.sampleRate / 100);
                        if (MockAudioRecorder.this.readBuffer == null || MockAudioRecorder.this.readBuffer.length < chunkBytes) {
                            MockAudioRecorder.this.readBuffer = new byte[chunkBytes];
                        }
                        if (buffer != null && bufferedBytes >= chunkBytes) {
                            System.arraycopy(buffer, readPos, MockAudioRecorder.this.readBuffer, 0, chunkBytes);
                            readPos += chunkBytes;
                            bufferedBytes -= chunkBytes;
                            readCount++;
                            stallCounter.increment();
                        } else {
                            // On underrun a full chunk of zeros still goes out, keeping the
                            // consumer's timing, but stallCounter is not incremented, and that is
                            // what the watchdog detects.
                            Arrays.fill(MockAudioRecorder.this.readBuffer, (byte) 0);
                            emptyReadCount ++;
                        }
                        // The format is copied under the lock so the callback, made outside it,
                        // gets the values the chunk was sized with; readData is not held up during
                        // the callback.
                        sampleRate = MockAudioRecorder.this.sampleRate;
                        channels = MockAudioRecorder.this.channels;
                        bytesCanRead = chunkBytes;
                    }
                    if (bytesCanRead > 0 && dataCallback != null) {
                        dataCallback.onAudioData(MockAudioRecorder.this.readBuffer, bytesCanRead, sampleRate, channels, 0);
                    }

                }else{
                    try {
                        // Polls every 10 ms until readData has queued enough data.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
            Trace.logInfo("MockAudioRecorder", "audio thread stop");
        }

        /**
         * The interrupt cuts any sleep short, and run then breaks out of its loop.
         */
        void stopThread(){
            Trace.logInfo("MockAudioRecorder", "stopThread");
            running = false;
            this.interrupt();
        }
    }
}
