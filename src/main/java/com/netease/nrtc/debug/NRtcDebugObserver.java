/*
 * Receives debug events of type T from a bridge.
 */
package com.netease.nrtc.debug;

public interface NRtcDebugObserver<T> {

    void onNRtcDebugEvent(T e);

}
