package com.netease.nrtc.engine.rawapi;

/**
 * 网络探测结果回调，在主线程回调
 */
public interface IRtcNetDetectHandler {
    /**
     * @param code   结果码，200 为探测成功，其余为错误码
     * @param result 探测结果，出错时只带任务ID
     */
    void onDetectResult(int code, RtcNetDetectResult result);
}
