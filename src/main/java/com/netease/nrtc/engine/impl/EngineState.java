package com.netease.nrtc.engine.impl;

/**
 * The video quality limit that the channel's config grants (RtcConfig.limitVideoQuality): the
 * decode and capture resolution levels are capped by it.
 */
final class EngineState {
    private int limitVideoQuality = Integer.MAX_VALUE;

    void setLimitVideoQuality(int limitVideoQuality) {
        this.limitVideoQuality = limitVideoQuality;
    }

    /**
     * The level, lowered to the granted limit.
     */
    int privilegeResolution(int level) {
        return Math.min(level, limitVideoQuality);
    }

    /**
     * The resolution level supported for the quality asked for: at most the granted limit.
     */
    int getSupportedResolution(int quality) {
        return privilegeResolution(quality);
    }
}
