package com.netease.nrtc.engine.rawapi;

/**
 * 房间服务器指令结果回调
 */
public interface IRtcRoomServerHandler {
    /**
     * @param code    结果码，200 表示成功
     * @param message 结果描述
     */
    void onResult(int code, String message);
}
