/*
 * Maps audio codec names to numeric ids and checks whether an id is one of the four known codecs.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * 音频编码类型
 */
public interface RtcAudioCodec {
    String CODEC_ILBC_NAME = "ilbc";
    String CODEC_G711_NAME = "g711";
    String CODEC_OPUS_NAME = "opus";
    String CODEC_G722_NAME = "g722";

    /**
     * Ids are not contiguous (G711 2, G722 3, Opus 4, ILBC 5), so validity must go through
     * isSupported rather than a range check.
     */
    int Codec_Unknown = -1;
    int Codec_ILBC = 5;
    int Codec_G711 = 2;
    int Codec_Opus = 4;
    int Codec_G722 = 3;

    static int codecIndex(String codecName) {
        // Matching is exact and case-sensitive: "opus" gives 4 but "Opus" gives -1, and a null
        // name throws NullPointerException from the string switch.
        switch (codecName) {
            case CODEC_OPUS_NAME:
                return Codec_Opus;
            case CODEC_ILBC_NAME:
                return Codec_ILBC;
            case CODEC_G711_NAME:
                return Codec_G711;
            case CODEC_G722_NAME:
                return Codec_G722;
            default:
                return Codec_Unknown;
        }
    }

    static boolean isSupported(int codec) {
        return codec == Codec_ILBC
                || codec == Codec_Opus
                || codec == Codec_G711
                || codec == Codec_G722;
    }

    interface Application {
        int kSpeech = 1;
        int kMusic = 2;
    }

    interface Complexity {
        int kComplexity0 = 0;
        int kComplexity1 = 1;
        int kComplexity2 = 2;
        int kComplexity3 = 3;
        int kComplexity4 = 4;
        int kComplexity5 = 5;
        int kComplexity6 = 6;
        int kComplexity7 = 7;
        int kComplexity8 = 8;
        int kComplexity9 = 9;
        int kComplexity10 = 10;
    }

}
