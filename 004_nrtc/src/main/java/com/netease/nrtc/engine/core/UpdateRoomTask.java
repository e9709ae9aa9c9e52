/*
 * Stores a new audio profile on the engine, then sends it to the network client in one updateRoom
 * call. That call also carries the engine's other call settings and the current network type,
 * converted for the connection.
 */
package com.netease.nrtc.engine.core;

import com.netease.nrtc.utility.network.NetworkUtils;

final class UpdateRoomTask implements Runnable {

    private final RtcEngineImpl engine;
    private final int state;

    UpdateRoomTask(RtcEngineImpl out, int speaker) {
        engine = out;
        state = speaker;
    }

    @Override
    public final void run() {
        final RtcEngineImpl self = engine;
        final int speaker = state;
        if (self.state.get() != 3
                || self.netClient == null) {
            return;
        }
        // The profile is stored only after the guard passes, so a task that is skipped leaves the
        // old profile in place.
        self.audioProfile = speaker;
        self.netClient.updateRoom(self.audioDefaultMode, speaker,
                RtcEngineImpl.convertConnectionType(NetworkUtils.getNetworkType(EngineGlobals.context)),
                self.callMode, self.audioHighQuality, self.qosGrayScaleType1, self.qosGrayScaleType4,
                self.callState, self.musicQosRollback);
    }
}
