/*
 * Bridge whose methods do nothing, so fired events reach no listener and the callbacks of requests
 * fired through it are never answered.
 */
package com.netease.nrtc.debug;

public class NoOpDebugBridge implements NRtcDebugBridge {
    @Override
    public <T extends DebugEvent> void addListener(Class<T> eventType, EventListener<T> listener) {

    }

    @Override
    public void clearListeners() {

    }

    @Override
    public <T extends DebugEvent> void fireEvent(T event) {

    }
}
