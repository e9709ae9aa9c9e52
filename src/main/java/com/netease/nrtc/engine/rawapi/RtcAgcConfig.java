/*
 * Carries optional AGC tuning values as boxed types, so null can mean a value was not set; mode is
 * meant to hold an RtcAgcMode constant.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * agc增强参数配置
 */
public class RtcAgcConfig {
    /**
     * agc模式参数，详见{@link RtcAgcMode}
     */
    public Integer mode;
    /**
     * agc补偿db
     */
    public Integer compressionGainDb;
    /**
     * agc目标db
     */
    public Integer targetLevelDbfs;
    /**
     * agc是否开启动态范围压缩
     */
    public Boolean limiterEnabled;

    @Override
    public String toString() {
        // Unset fields print as "null", e.g. "RtcAgcConfig{mode=1, compressionGainDb=null, ...}".
        return "RtcAgcConfig{"
                + "mode=" + mode + ","
                + " compressionGainDb=" + compressionGainDb + ","
                + " targetLevelDbfs=" + targetLevelDbfs + ","
                + " limiterEnabled=" + limiterEnabled
                + '}';
    }
}
