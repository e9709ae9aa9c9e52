/*
 * Translates with fixed tables between network type values and codes, and from sample rates in Hz
 * to codes. The two network methods are inverses for 20, 30, 40 and 50 (e.g. 30 to 12 and back to
 * 30), and every other input maps to 0.
 */
package com.netease.nrtc.internal;

/**
 * 工具类
 */
public class NetCodeMapper {

    public static int mapNetTypeToCode(int netType) {
        switch (netType) {
            case 20:
                return 2;
            case 30:
                return 12;
            case 40:
                return 1;
            case 50:
                return 11;
            default:
                return 0;
        }
    }

    public static int mapCodeToNetType(int code) {
        switch (code) {
            case 1:
                return 40;
            case 2:
                return 20;
            case 11:
                return 50;
            case 12:
                return 30;
            default:
                return 0;
        }
    }

    /**
     * 将采样率值映射为对应的编号
     */
    public static int mapSampleRateToCode(int sampleRate) {
        // 8000 gives 2, 16000 gives 1 and 48000 gives 0. Any other rate, e.g. 44100, falls back to
        // 1, the same code as 16000.
        if (sampleRate == 8 * 1000) {
            return 2;
        } else if (sampleRate == 16 * 1000){
            return 1;
        } else if (sampleRate == 48 * 1000){
            return 0;
        } else {
            return 1;
        }
    }

}
