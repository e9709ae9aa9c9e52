package com.netease.nrtc.engine.impl;

/**
 * The channel server's "logtrace" settings for a call: whether the engine watches its log files
 * during the call.
 */
public class TraceConfig {
    private final boolean enabled;

    TraceConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
