/*
 * Defines the integer result codes for connecting to a channel. CONNECT_OK is 200; failures use
 * 101 to 106 for timeout, mode and live-channel limits, and 400, 401 and 417 for parameters,
 * authentication and channel.
 */
package com.netease.nrtc.engine.rawapi;

//连接
public interface RtcErrorCode {
    int CONNECT_OK = 200;

    /**
     * 连接超时
     */
    int CONNECT_ERROR_TIMEOUT = 101;
    /**
     * 无效的通道模式
     */
    int CONNECT_ERROR_MODE_INCORRECT = 102;
    /**
     * 和已存在的直播通道模式不一致
     */
    int CONNECT_ERROR_LIVE_MODE_INCORRECT = 103;
    /**
     * 直播通道人数限制
     */
    int CONNECT_ERROR_LIVE_USER_LIMIT = 104;
    /**
     * 直播主播数限制
     */
    int CONNECT_ERROR_LIVE_HOST_LIMIT = 105;
    /**
     * 直播通道不存在主播
     */
    int CONNECT_ERROR_LIVE_HOST_INVALID = 106;
    /**
     * 无效的通道
     */
    int CONNECT_ERROR_INVALID_CHANNEL = 417;
    /**
     * 无效的参数
     */
    int CONNECT_ERROR_INVALID_PARAMS = 400;
    /**
     * 鉴权失败
     */
    int CONNECT_ERROR_AUTH_FAILED = 401;
}
