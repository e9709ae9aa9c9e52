/*
 * Contract for registering listeners by event class, clearing them and firing debug events.
 * DebugEventBridge dispatches them and NoOpDebugBridge ignores each call.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public interface NRtcDebugBridge {
    <T extends DebugEvent> void addListener(Class<T> eventType, EventListener<T> listener);
    void clearListeners();
    @Keep
    <T extends DebugEvent> void fireEvent(T event);
}
