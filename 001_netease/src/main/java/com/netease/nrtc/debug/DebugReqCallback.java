/*
 * Callback that receives the response value of type T for one debug request.
 */
package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public interface DebugReqCallback<T> {
    @Keep
    void onResp(T t);
}
