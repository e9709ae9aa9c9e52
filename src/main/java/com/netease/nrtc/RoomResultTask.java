/*
 * Bundles a room server callback with its result code and description into one Runnable; run
 * forwards the three unchanged to NRtcImpl.deliverRoomResult.
 */
package com.netease.nrtc;

import com.netease.nrtc.sdk.NRtcRoomServerCallback;

/**
 * Delivers a room server result to the app's callback.
 */
final class RoomResultTask implements Runnable {
    private final NRtcRoomServerCallback callback;
    private final int resultCode;
    private final String resultDesc;

    RoomResultTask(NRtcRoomServerCallback callback, int resultCode, String resultDesc) {
        this.callback = callback;
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
    }

    @Override
    public void run() {
        NRtcImpl.deliverRoomResult(callback, resultCode, resultDesc);
    }
}
