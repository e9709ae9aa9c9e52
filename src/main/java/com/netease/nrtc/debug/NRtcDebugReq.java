/*
 * Debug event that also carries a callback, through which the handler returns a result of type T.
 */
package com.netease.nrtc.debug;

abstract class NRtcDebugReq<T> extends NRtcDebugEvent {

    final DebugReqCallback<T> callback;

    NRtcDebugReq(DebugReqCallback<T> callback) {
        this.callback = callback;
    }

    /**
     * With no callback, the response is silently dropped.
     */
    public final void resp(T t) {
        if (callback != null) {
            callback.onResp(t);
        }
    }


}
