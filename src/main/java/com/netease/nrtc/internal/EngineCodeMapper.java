/*
 * Translates integer codes between the SDK and the engine. The two net-type switches undo each
 * other over the same four values, while sample rates are only mapped towards the engine.
 */
package com.netease.nrtc.internal;

/*
 * Maps network type and sample rate codes between the SDK and the engine.
 */
public class EngineCodeMapper {

    /**
     * Any unlisted input maps to 0. For example, 30 gives 12, and toSdkNetType turns 12 back into
     * 30.
     */
    public static int toEngineNetType(int netType) {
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

    public static int toSdkNetType(int code) {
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
     * Any rate other than the three listed, such as 44100, falls back to code 1, the same code as
     * 16000.
     */
    public static int toEngineSampleRateCode(int sampleRate) {
        if (sampleRate == 8000) {
            return 2;
        } else if (sampleRate == 16000) {
            return 1;
        } else if (sampleRate == 48000) {
            return 0;
        } else {
            return 1;
        }
    }
}
