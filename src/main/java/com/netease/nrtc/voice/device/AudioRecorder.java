/*
 * Abstract capture source: subclasses start and stop capture, take PCM through readData, and
 * report through StateListener and DataCallback. The mute flag is static, so one setMicrophoneMute
 * call applies to every recorder in the process.
 */
package com.netease.nrtc.voice.device;

import com.netease.nrtc.base.Trace;

public abstract class AudioRecorder {

    protected static volatile boolean microphoneMute = false;

    public interface StateListener{
        void onStarting();
        void onStarted();
        void onStopped();
        void onError(String errorMessage);
        void onWarning(String warningMessage);
    }

    public interface DataCallback{
        int onAudioData(byte[] buffer, int bufferSize, int sampleRate, int channelCount, long timeStampNs);
    }

    public abstract boolean startRecording(int audioSource, int sampleRate, int channels);
    public abstract void stopRecording();
    public abstract int readData(byte[] buffer, int samples, int sampleRateHz, int channel, int bytesPerSample, boolean blocking);
    /**
     * Only logs and stores the flag; it always returns 0.
     */
    public static int setMicrophoneMute(boolean on) {
        Trace.logInfo("IAudioRecorder", "setMicrophoneMute(" + on + ")");
        microphoneMute = on;
        return 0;
    }

    public static boolean isMicrophoneMuted(){
        return microphoneMute;
    }
}
