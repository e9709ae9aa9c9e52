package com.netease.nrtc.engine.rawapi;

/**
 * 自动增益控制(AGC)模式
 */
public interface RtcAgcMode {
    /**
     * Interpret the Gain as analog volume changes made to the microphone.
     * level set: 0 ~ 255
     */
    int kAdaptiveAnalog = 0;
    /**
     * Interpret the Gain as digital compression and limiting.
     */
    int kAdaptiveDigital = 1;
    /**
     * Interpret the Gain as fixed digital compression and limiting.
     */
    int kFixedDigital = 2;
    /**
     * By-pass Agc infrastructure.
     */
    int kBypassAGC = 3;

    /**
     * Only modes 0 to 3 pass; for example, 4 or -1 returns false.
     */
    static boolean isSupported(int mode) {
        return mode == kAdaptiveAnalog ||
                mode == kAdaptiveDigital ||
                mode == kFixedDigital ||
                mode == kBypassAGC;
    }
}
