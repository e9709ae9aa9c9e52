/*
 * Base set of audio encoder parameters with shared defaults, plus factories that choose a concrete
 * config from a numeric codec id (2, 4 or 5).
 */
package com.netease.nrtc.voice.codecconfig;

abstract public class CodecConfig {
    public short bitsPerSample = 4;
    public int sampleRate = 16000;
    public short channels = 1;
    public int bitrate = 32000;
    public short frameSize = 480;

    // FEC is enabled
    public boolean enableFec = true;

    public int mode = 1;

    public int complexity = 5;

    // DTX is enabled
    public boolean enableDtx = true;

    // AGC is enabled
    public boolean enableAgc = false;

    public int maxSampleRate = 48000;

    public static CodecConfig createDefaultConfig() {
        return IlbcCodecConfig.createDefault();
    }

    /**
     * Ids 2, 4 and 5 map to the G711, Opus and iLBC configs; any other id yields null, which
     * callers must handle.
     */
    public static CodecConfig createConfigForType(int codec, boolean forRecord, boolean forPlay) {
        switch (codec) {
            case 2:
                return G711CodecConfig.create();
            case 4:
                return OpusCodecConfig.create(forRecord, forPlay);
            case 5:
                return IlbcCodecConfig.createDefault();
            default:
                return null;
        }
    }

    /**
     * Takes the same ids as createConfigForType but passes an explicit sample rate to each
     * factory; unknown ids also yield null.
     */
    public static CodecConfig createConfigWithRate(int codec, int sampleRate, boolean forRecord, boolean forPlay) {
        switch (codec) {
            case 2:
                return G711CodecConfig.create(sampleRate);
            case 4:
                return OpusCodecConfig.create(sampleRate, forRecord, forPlay);
            case 5:
                return IlbcCodecConfig.create(sampleRate);
            default:
                return null;
        }
    }
}
