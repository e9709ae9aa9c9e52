/*
 * Publish-subscribe channel for debug events: observers register per event class, and fireEvent
 * delivers events to them.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public interface NRtcDebugBridge {


    <T extends NRtcDebugEvent> void observe(Class<T> eventType, NRtcDebugObserver<T> observer);

    void clear();

    @Keep
    <T extends NRtcDebugEvent> void fireEvent(T event);

}
