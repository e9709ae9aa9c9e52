/*
 * Adapts the engine's network-detection callback to TimeoutReporter, forwarding each code and
 * result to its onResult so that reporter can count results and send once every address has been
 * probed.
 */
package com.netease.nrtc.reporter.netdetect;

import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

final class NetDetectHandler implements IRtcNetDetectHandler {

    private final TimeoutReporter reporter;

    NetDetectHandler(TimeoutReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onDetectResult(int code, RtcNetDetectResult result) {
        reporter.onResult(code, result);
    }
}
