/*
 * Do-nothing bridge: registrations are ignored and fired events go nowhere.
 */
package com.netease.nrtc.debug;

public class NRtcDebugBridgeNop implements NRtcDebugBridge {
    @Override
    public <T extends NRtcDebugEvent> void observe(Class<T> eventType, NRtcDebugObserver<T> observer) {

    }

    @Override
    public void clear() {

    }

    @Override
    public <T extends NRtcDebugEvent> void fireEvent(T event) {

    }
}
