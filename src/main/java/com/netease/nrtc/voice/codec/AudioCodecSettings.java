package com.netease.nrtc.voice.codec;

import com.netease.nrtc.engine.rawapi.RtcAudioCodec;
import com.netease.nrtc.voice.codecs.Codec;

/**
 * Send codec settings handed to the native engine by VoiceEngine.setCodecSettings. The fields are
 * public and AudioDeviceConfig overwrites bitrate, dtx, fec and complexity after a factory runs.
 * The factories take a codec type (RtcAudioCodec) and are those of voice.codecs.Codec, which
 * holds the same settings under other names.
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
    /**
     * The codec's sample rate; the media engine takes it as its audio quality mode.
     */
    public int qualityMode = 16000;

    public static AudioCodecSettings createDefault() {
        return from(Codec.createDefaultCodec());
    }

    /**
     * The type's default frame: wideband Opus takes 20 ms at 48000 Hz, narrowband 60 ms at
     * 16000 Hz; musicMode selects Opus' music application. An unknown type gives null.
     */
    public static AudioCodecSettings createForSampleRate(int codecType, boolean wideband, boolean musicMode) {
        return from(Codec.createCodec(codecType, wideband, musicMode));
    }

    /**
     * As createForSampleRate, with the frame length in milliseconds.
     */
    public static AudioCodecSettings createWithChannels(int codecType, int frameMs, boolean wideband, boolean musicMode) {
        return from(Codec.createCodecWithFrameSize(codecType, frameMs, wideband, musicMode));
    }

    private static AudioCodecSettings from(Codec codec) {
        if (codec == null) {
            return null;
        }
        AudioCodecSettings settings = new AudioCodecSettings();
        settings.codecType = codec.codecType;
        settings.bitrate = codec.bitrate;
        settings.channels = codec.channelCount;
        settings.frameSize = codec.frameSize;
        settings.dtx = codec.enableDtx;
        settings.complexity = codec.processingMode;
        settings.fec = codec.enableNs;
        settings.bandwidth = codec.maxSampleRate;
        settings.qualityMode = codec.sampleRate;
        return settings;
    }
}
