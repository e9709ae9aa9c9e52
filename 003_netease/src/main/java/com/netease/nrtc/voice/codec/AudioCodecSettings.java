package com.netease.nrtc.voice.codec;

import com.netease.nrtc.engine.rawapi.RtcAudioCodec;

/**
 * Send codec settings handed to the native engine by VoiceEngine.setCodecSettings. The fields are
 * public and AudioDeviceConfig overwrites bitrate, dtx, fec and complexity after a factory runs.
 */
public class AudioCodecSettings {
    public short codecType = RtcAudioCodec.Codec_Opus;
    public long bitrate = 20000;
    public short channels = 1;
    /**
     * Samples per frame: 60 ms at 16000 Hz by default.
     */
    public short frameSize = 960;
    public long ssrc;
    public boolean dtx = true;
    public int complexity = 5;
    public boolean fec;
    public boolean enableVad = true;
    /**
     * Highest sample rate the encoder may use.
     */
    public int bandwidth = 16000;
    public int packetLossRate;

    public static AudioCodecSettings createDefault() {
        return new AudioCodecSettings();
    }

    /**
     * 48000 Hz takes 20 ms frames and a higher bitrate; lower rates take 60 ms frames. A rate
     * that is not one of the supported ones gives null.
     */
    public static AudioCodecSettings createForSampleRate(int sampleRate, boolean preferHardware, boolean defaultAudio) {
        if (sampleRate != 8000 && sampleRate != 16000 && sampleRate != 32000 && sampleRate != 44100 && sampleRate != 48000) {
            return null;
        }
        AudioCodecSettings settings = new AudioCodecSettings();
        int frameMs = sampleRate >= 44100 ? 20 : 60;
        settings.frameSize = (short) (sampleRate * frameMs / 1000);
        settings.bitrate = sampleRate > 16000 ? 64000 : 20000;
        settings.bandwidth = sampleRate;
        settings.enableVad = defaultAudio;
        return settings;
    }

    public static AudioCodecSettings createWithChannels(int sampleRate, int channelCount, boolean preferHardware, boolean defaultAudio) {
        AudioCodecSettings settings = createForSampleRate(sampleRate, preferHardware, defaultAudio);
        if (settings != null) {
            settings.channels = (short) channelCount;
        }
        return settings;
    }
}
