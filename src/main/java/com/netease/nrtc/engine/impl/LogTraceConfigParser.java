package com.netease.nrtc.engine.impl;

import org.json.JSONObject;

/**
 * Reads the "logtrace" object of a channel server answer.
 */
final class LogTraceConfigParser {
    private LogTraceConfigParser() {
    }

    static TraceConfig parse(JSONObject logTrace) {
        return new TraceConfig(logTrace.optBoolean("enable", false));
    }
}
