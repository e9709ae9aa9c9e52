/*
 * Fills the mode, compression gain, target level and limiter fields inherited from RtcAgcConfig,
 * either all at once through the constructor or one at a time through the setters. Boxed types let
 * any field hold null.
 */
package com.netease.nrtc.sdk.audio;

import com.netease.nrtc.engine.rawapi.RtcAgcConfig;

public class AgcConfig extends RtcAgcConfig {

    public AgcConfig(Integer mode, Integer compressionGainDb, Integer targetLevelDbfs, Boolean limiterEnabled) {
        this.mode = mode;
        this.compressionGainDb = compressionGainDb;
        this.targetLevelDbfs = targetLevelDbfs;
        this.limiterEnabled = limiterEnabled;
    }


    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public void setCompressionGainBb(Integer compressionGainDb) {
        this.compressionGainDb = compressionGainDb;
    }

    public void setTargetLevelDbfs(Integer targetLevelDbfs) {
        this.targetLevelDbfs = targetLevelDbfs;
    }

    public void setLimiterEnabled(Boolean limiterEnabled) {
        this.limiterEnabled = limiterEnabled;
    }

    @Override
    public String toString() {
        // Adds nothing of its own: the text comes from RtcAgcConfig's toString.
        return super.toString();
    }
}
