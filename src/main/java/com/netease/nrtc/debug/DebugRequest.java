/*
 * Debug event that carries an optional callback; a listener answers by calling deliver, which does
 * nothing when the callback is null.
 */
package com.netease.nrtc.debug;

abstract class DebugRequest<T> extends DebugEvent {
    final DebugReqCallback<T> callback;

    DebugRequest(DebugReqCallback<T> callback) {
        this.callback = callback;
    }

    public final void deliver(T resp) {
        if (callback != null) {
            callback.onResp(resp);
        }
    }
}
