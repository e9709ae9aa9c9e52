/*
 * Hands a captured tick timestamp to the network client, packaged as a Runnable so the tick can
 * run on another thread.
 */
package com.netease.nrtc.engine.core;

final class ClockTickTask implements Runnable {

    private final RtcEngineImpl engine;
    private final long time;

    ClockTickTask(RtcEngineImpl out, long t) {
        engine = out;
        time = t;
    }

    @Override
    public final void run() {
        final RtcEngineImpl self = engine;
        final long ts = time;
        // Does nothing unless the engine state equals 3 and a network client exists.
        if (self.state.get() != 3
                || self.netClient == null) {
            return;
        }
        self.netClient.onClockTick(ts);
    }
}
