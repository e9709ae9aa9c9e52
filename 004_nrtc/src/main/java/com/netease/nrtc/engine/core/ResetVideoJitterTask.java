/*
 * Logs a video jitter reset, then clears and resets the network client's jitter buffer at a
 * captured timestamp. It only acts while the engine state is 3 and a client exists.
 */
package com.netease.nrtc.engine.core;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.net.NetConnection;

final class ResetVideoJitterTask implements Runnable {

    private final RtcEngineImpl engine;
    private final long time;

    ResetVideoJitterTask(RtcEngineImpl out, long t) {
        engine = out;
        time = t;
    }

    @Override
    public final void run() {
        final RtcEngineImpl self = engine;
        final long ts = time;
        if (self.state.get() != 3
                || self.netClient == null) {
            return;
        }
        final NetConnection net = self.netClient;
        Trace.log("NetEngine", "reset video jitter:" + ts);
        // Both calls hold the connection's lock, so other code synchronizing on that lock never
        // sees the buffer between the clear and the reset.
        synchronized (net.lock) {
            net.jitterBuffer.clear(ts);
            net.jitterBuffer.reset(ts);
        }
    }
}
