package com.netease.nrtc;

import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.sdk.NRtcRoomServerCallback;

/**
 * Hands the room server's answer to setAsMainArea back to the app's callback on the main thread.
 */
final class MainAreaCallback implements IRtcRoomServerHandler {
    private final NRtcImpl impl;
    private final NRtcRoomServerCallback callback;

    MainAreaCallback(NRtcImpl impl, NRtcRoomServerCallback callback) {
        this.impl = impl;
        this.callback = callback;
    }

    @Override
    public void onResult(int code, String message) {
        impl.postRoomResult(callback, code, message);
    }
}
