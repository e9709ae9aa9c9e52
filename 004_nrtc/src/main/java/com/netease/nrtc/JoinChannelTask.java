/*
 * Performs the actual join on the owner's engine with the prepared RtcConfig, but only when an
 * engine exists and the state is 2; after the call the state becomes 3. A missing engine, any
 * other state, or a nonzero return from joinChannel reports join result 3 with code -10.
 */
package com.netease.nrtc;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.RtcConfig;

final class JoinChannelTask implements Runnable {
    private final NRtcImpl owner;
    private final RtcConfig config;

    JoinChannelTask(NRtcImpl owner, RtcConfig config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    public final void run() {
        NRtcImpl rtc = this.owner;
        RtcConfig cfg = this.config;
        boolean rtcReturn = false;
        if (rtc.rtcEngine != null && rtc.state.get() == 2) {
            rtcReturn = rtc.rtcEngine.joinChannel(cfg, rtc.joinMode) == 0;
            rtc.state.set(3);
        }

        if (!rtcReturn) {
            Trace.error("NRtcImpl", "joint channel return false ");
            rtc.notifyJoinResult(3, -10);
        }

    }
}
