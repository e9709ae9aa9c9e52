/*
 * Gathers device-level audio figures: capture and playback callback intervals, peak energies of
 * the sent, captured and played audio, the record and playback sample rates, and the device mode.
 * Instances are pooled in at most two soft references and zeroed by obtain(). Callers fill them
 * through the setters, read them through the getters and hand them back with recycle(). poolLock
 * serialises pool access across threads.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public final class AudioStats {
    /**
     * Drained oldest first; a reference emptied by the collector makes obtain() allocate a new
     * instance.
     */
    private static Queue<SoftReference<AudioStats>> pool =
            new ArrayDeque<SoftReference<AudioStats>>(2);

    private static final Object poolLock = new Object();

    @Keep
    public static AudioStats obtain() {
        synchronized (poolLock) {
            AudioStats audioStats = null;
            // The size test keeps poll() from returning null, though the referent itself can still
            // be gone.
            if (pool.size() > 0) {
                audioStats = pool.poll().get();
            }
            if (audioStats == null) {
                audioStats = new AudioStats();
            }
            // Clears all eight fields, including the sample rates and the device mode.
            audioStats.reset();
            return audioStats;
        }
    }

    private AudioStats() {}

    private void reset() {
        captureInterval = 0;
        playbackInterval = 0;
        maxSentEnergy = 0;
        maxCapturedEnergy = 0;
        maxPlayoutEnergy = 0;
        recordSampleRate = 0;
        playbackSampleRate = 0;
        audioDeviceMode = 0;
    }

    /**
     * Drops the instance instead of pooling it once two are held. After this call the caller
     * should stop writing to it, since obtain() may reset it for someone else.
     */
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<AudioStats>(this));
            }
        }
    }

    public int getCaptureInterval() {
        return captureInterval;
    }

    @Keep
    public void setCaptureInterval(int captureInterval) {
        this.captureInterval = captureInterval;
    }

    public int getPlaybackInterval() {
        return playbackInterval;
    }

    @Keep
    public void setPlaybackInterval(int playbackInterval) {
        this.playbackInterval = playbackInterval;
    }

    public int getMaxSentEnergy() {
        return maxSentEnergy;
    }

    @Keep
    public void setMaxSentEnergy(int maxSentEnergy) {
        this.maxSentEnergy = maxSentEnergy;
    }

    public int getMaxCapturedEnergy() {
        return maxCapturedEnergy;
    }

    @Keep
    public void setMaxCapturedEnergy(int maxCapturedEnergy) {
        this.maxCapturedEnergy = maxCapturedEnergy;
    }

    public int getMaxPlayoutEnergy() {
        return maxPlayoutEnergy;
    }

    @Keep
    public void setMaxPlayoutEnergy(int maxPlayoutEnergy) {
        this.maxPlayoutEnergy = maxPlayoutEnergy;
    }

    // 回调频率统计应该取平均值，这里先拿最大的
    private int captureInterval;

    // 回调频率统计应该取平均值，这里先拿最大的
    private int playbackInterval;

    // 发送的音频流最大能量
    private int maxSentEnergy;

    // 采集的/apm前的语音最大能量
    private int maxCapturedEnergy;

    // 播放的音频最大能量
    private int maxPlayoutEnergy;

    /**
     * Covers the two intervals and the three energies; recordSampleRate, playbackSampleRate and
     * audioDeviceMode are not printed.
     */
    @Override
    public String toString() {
        return "AudioStats{" +
                "captureInterval=" + captureInterval +
                ", playbackInterval=" + playbackInterval +
                ", maxSentEnergy=" + maxSentEnergy +
                ", maxCapturedEnergy=" + maxCapturedEnergy +
                ", maxPlayoutEnergy=" + maxPlayoutEnergy +
                '}';
    }

    /**
     * The sample-rate and device-mode fields are declared down here, but reset() still clears them
     * with the rest.
     */
    private int recordSampleRate;

    public int getRecordSampleRate() {
        return recordSampleRate;
    }

    @Keep
    public void setRecordSampleRate(int recordSampleRate) {
        this.recordSampleRate = recordSampleRate;
    }

    private int playbackSampleRate;

    public int getPlaybackSampleRate() {
        return playbackSampleRate;
    }

    @Keep
    public void setPlaybackSampleRate(int playbackSampleRate) {
        this.playbackSampleRate = playbackSampleRate;
    }

    private int audioDeviceMode;

    public int getAudioDeviceMode() {
        return audioDeviceMode;
    }

    @Keep
    public void setAudioDeviceMode(int audioDeviceMode) {
        this.audioDeviceMode = audioDeviceMode;
    }
}
