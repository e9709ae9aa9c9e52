/*
 * Holds audio-processing and jitter configuration values that VoiceEngineNative.fillConfigStats
 * passes to native code to fill. reset() marks every field -1, including -1.0f for the float
 * field.
 */
package com.netease.nrtc.voice;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class AudioConfigStats {
    @Keep
    public int apmAecType;
    @Keep
    public int apmAecDelay;
    @Keep
    public int apmAecCompressLevel;
    @Keep
    public float apmAecNonlinear;
    @Keep
    public int apmAgcType;
    @Keep
    public int apmNsType;
    @Keep
    public int apmNsLevel;
    @Keep
    public int jitterType;

    public void reset() {
        this.apmAecType = -1;
        this.apmAecDelay = -1;
        this.apmAecCompressLevel = -1;
        this.apmAecNonlinear = -1.0f;
        this.apmAgcType = -1;
        this.apmNsType = -1;
        this.apmNsLevel = -1;
        this.jitterType = -1;
    }
}
