package com.netease.nrtc.sdk;

/**
 * 房间服务器请求结果回调，在主线程执行
 */
public interface NRtcRoomServerCallback {
    /**
     * @param code    结果码，200 表示成功
     * @param message 结果描述
     */
    void onResult(int code, String message);
}
