/*
 * Runnable posted by DebugEventBridge.fireEvent that holds one event and its listener set, and
 * passes both to DebugEventBridge.dispatch when the main-thread Handler runs it.
 */
package com.netease.nrtc.debug;

import java.util.Set;

final class EventDispatchTask implements Runnable {
    private final Set listeners;
    private final DebugEvent event;

    EventDispatchTask(Set listeners, DebugEvent event) {
        this.listeners = listeners;
        this.event = event;
    }

    @Override
    public void run() {
        DebugEventBridge.dispatch(listeners, event);
    }
}
