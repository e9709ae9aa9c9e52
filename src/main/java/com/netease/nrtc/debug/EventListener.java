/*
 * Callback that DebugEventBridge invokes on the main thread with each fired event of the class it
 * was registered for.
 */
package com.netease.nrtc.debug;

public interface EventListener<T> {
    void onEvent(T evt);
}
