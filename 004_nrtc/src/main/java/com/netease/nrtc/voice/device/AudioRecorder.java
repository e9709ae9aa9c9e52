/*
 * Sets the recorder contract: a subclass starts capture for a given format, accepts PCM through
 * writeSamples and stops, sending frames to an AudioDataCallback and lifecycle events to an
 * AudioRecorderListener. One static mute flag is shared by all recorders.
 */
package com.netease.nrtc.voice.device;

import com.netease.nrtc.base.Trace;

public abstract class AudioRecorder {
    /**
     * Static and volatile, so a single mute state applies to every recorder instance and is
     * visible across threads without locking.
     */
    protected static volatile boolean microphoneMuted;


    public interface AudioDataCallback {

        int onAudioData(byte[] audioBuffer, int size, int sampleRate, int channels);
    }

    public interface AudioRecorderListener {
        void onStarting();

        void onStarted();

        void onStopped();

        void onError(String s);

        void onInfo(String s);
    }

    public abstract boolean startRecording(int sampleRate, int numberOfChanel, int bit8or16);

    /**
     * 将pcm buffer放至队列准备回调
     *
     * @param sData      需要回调出去的pcm数据
     * @param uSize      数据长度
     * @param sampleRate 采样率
     * @param channels   采样声道
     * @param byteRes    bytepersample
     * @param block      判断队列满时，是否等待，true等待一次后重试，仍然放不下则抛弃，false如果队列已满，直接抛弃，不放入
     * @return 若放入成功则返回0，失败（比如block为false，队列已满）则返回非0错误码
     */
    public abstract int writeSamples(byte[] sData, int uSize, int sampleRate, int channels, int byteRes, boolean block);

    /**
     * 停止音频录制并销毁音频采集相关的操作
     */
    public abstract void stopRecording();


    /**
     * Only stores the flag and logs; it always returns 0.
     */
    public static int setMicrophoneMute2(boolean on) {
        Trace.i("IAudioRecorder", "setMicrophoneMute(" + on + ")");
        microphoneMuted = on;
        return 0;
    }

    public static boolean isMicrophoneMute() {
        return microphoneMuted;
    }

}
