package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

/**
 * Receives the response to a debug request; DebugRequest.deliver calls it.
 */
@Keep
public interface DebugReqCallback<T> {
    /**
     * 请求响应回调
     * @param resp 响应值
     */
    @Keep
    void onResp(T resp);
}
