/*
 * Static settings facade with no state of its own: the audio processing switches are forwarded to
 * AudioEffectsPolicy and the sample rates to AudioDeviceParameters. Codec indexes come from a
 * configured AUDIO_CODEC override when present; otherwise they depend on the low-latency flag and
 * on the device level. createAudioCodec builds AudioCodecSettings from the requested format, falls
 * back to defaults, then sets bitrate, dtx, fec and a complexity chosen from the device level and
 * from low energy mode.
 */
package com.netease.nrtc.voice.config;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.rawapi.RtcAudioCodec;
import com.netease.nrtc.utility.HardwareLevelEvaluator.DeviceLevelUtils;
import com.netease.nrtc.voice.codec.AudioCodecSettings;
import com.netease.nrtc.voice.device.AudioDeviceParameters;
import com.netease.nrtc.voice.device.AudioEffectsPolicy;

/**
 * 音频设备配置相关
 */
public class AudioDeviceConfig {

    /**
     * AEC, NS and AGC go through the policy's default-enabled values, while VAD, ANS and digital
     * AGC use its plain switches.
     */
    public static boolean isAecEnabled() {
        return AudioEffectsPolicy.isAecDefaultEnabled();
    }

    public static boolean isNsEnabled() {
        return AudioEffectsPolicy.isNsDefaultEnabled();
    }

    public static boolean isAgcEnabled() {
        return AudioEffectsPolicy.isAgcDefaultEnabled();
    }

    public static void setAecEnabled(boolean enable) {
        AudioEffectsPolicy.setAecDefaultEnabled(enable);
    }

    public static void setNsEnabled(boolean enable) {
        AudioEffectsPolicy.setNsDefaultEnabled(enable);
    }

    public static void setAgcEnabled(boolean enable) {
        AudioEffectsPolicy.setAgcDefaultEnabled(enable);
    }

    public static boolean isVadEnabled() {
        return AudioEffectsPolicy.isVadEnabled();
    }

    public static boolean isAnsEnabled() {
        return AudioEffectsPolicy.isAnsEnabled();
    }

    public static boolean isAgcDigitalEnabled() {
        return AudioEffectsPolicy.isAgcDigitalEnabled();
    }


    public static void setVadEnabled(boolean enable) {
        AudioEffectsPolicy.setVadEnabled(enable);
    }

    public static void setAnsEnabled(boolean enable) {
        AudioEffectsPolicy.setAnsEnabled(enable);
    }

    public static void setAgcDigitalEnabled(boolean enable) {
        AudioEffectsPolicy.setAgcDigitalEnabled(enable);
    }

    /**
     * High-pass filtering can only be set here; this class has no getter for it.
     */
    public static void setHighPassEnabled(boolean enable) {
        AudioEffectsPolicy.setHighPassEnabled(enable);
    }

    /**
     * The rate is passed on unchanged; SUPPORTED_SAMPLE_RATES is not consulted here.
     */
    public static void setRecordSampleRate(int sampleRate) {
        AudioDeviceParameters.setDefaultCaptureSampleRate(sampleRate);
    }

    public static void setPlayoutSampleRate(int sampleRate) {
        AudioDeviceParameters.setDefaultPlaybackSampleRate(sampleRate);
    }

    /**
     * 支持的采样率
     */
    public static final int[] SUPPORTED_SAMPLE_RATES = {8000, 16000, 32000, 44100, 48000};
    /**
     * 支持的声道数
     */
    public static final int[] CHANNEL_COUNTS = {1, 2};

    /**
     * 获取默认的codec index
     * @param lowLatency 是否低延时
     * @return codec index
     */
    public static int getDefaultCodecIndex(boolean lowLatency) {
        // A configured codec overrides the device-level choice and is converted to an index by
        // RtcAudioCodec.codecIndex.
        if (ConfigStore.has(ConfigKey.AUDIO_CODEC)) {
            return RtcAudioCodec.codecIndex(ConfigStore.get(ConfigKey.AUDIO_CODEC));
        }
        if (lowLatency) {
            // Only device level 1 gets a different index; every other level shares the default.
            switch (DeviceLevelUtils.getDeviceLevel()) {
                case 1:
                    return 5;
                default:
                    return 4;
            }
        } else {
            switch (DeviceLevelUtils.getDeviceLevel()) {
                case 1:
                    return 5432;
                default:
                    return 4532;
            }
        }
    }

    /**
     * Same override and low-latency branch as getDefaultCodecIndex; it differs only without low
     * latency at level 1, returning 4532 where the default returns 5432.
     */
    public static int getFallbackCodecIndex(boolean lowLatency) {
        if (ConfigStore.has(ConfigKey.AUDIO_CODEC)) {
            return RtcAudioCodec.codecIndex(ConfigStore.get(ConfigKey.AUDIO_CODEC));
        }
        if (lowLatency) {
            switch (DeviceLevelUtils.getDeviceLevel()) {
                case 1:
                    return 5;
                default:
                    return 4;
            }
        } else {
            switch (DeviceLevelUtils.getDeviceLevel()) {
                case 1:
                    return Integer.parseInt("4532");
                default:
                    return Integer.parseInt("4532");
            }
        }
    }

    /**
     * 根据参数创建Codec相关参数
     * @param sampleRate 采样率
     * @param channelCount 声道数
     * @param bitrate bitrate
     * @param preferHardware 是否优先硬件编码
     * @param defaultAudio 是否默认音频
     * @param dtx 是否dtx
     * @param fec 是否fec
     * @return Codec相关参数
     */
    public static AudioCodecSettings createAudioCodec(int sampleRate, int channelCount, int bitrate, boolean preferHardware, boolean defaultAudio, boolean dtx, boolean fec) {
        AudioCodecSettings audioCodecSettings;
        // A positive channel count builds settings with explicit channels; 0 or a negative count
        // lets the factory work from the sample rate alone.
        if (channelCount > 0) {
            audioCodecSettings = AudioCodecSettings.createWithChannels(sampleRate, channelCount, preferHardware, defaultAudio);
        } else {
            audioCodecSettings = AudioCodecSettings.createForSampleRate(sampleRate, preferHardware, defaultAudio);
        }
        // If either factory returns null, the default settings are used, and bitrate, dtx and fec
        // are still applied to them.
        if (audioCodecSettings == null) {
            audioCodecSettings = AudioCodecSettings.createDefault();
        }

        audioCodecSettings.bitrate = bitrate;
        audioCodecSettings.dtx = dtx;
        audioCodecSettings.fec = fec;

        // Levels 1 and 2 map to complexity 0 and 3; any other level, such as 3, gets 5.
        switch (DeviceLevelUtils.getDeviceLevel()) {
            //设备性能很差
            case 1:
                audioCodecSettings.complexity = 0;
                break;
            //设备性能一般
            case 2:
                audioCodecSettings.complexity = 3;
                break;
            default:
                audioCodecSettings.complexity = 5;
                break;
        }

        // In low energy mode, complexity is forced to 0 whatever the device level. This must stay
        // after the switch.
        if (EngineGlobals.lowEnergy) {
            audioCodecSettings.complexity = 0;
        }

        return audioCodecSettings;
    }
}
