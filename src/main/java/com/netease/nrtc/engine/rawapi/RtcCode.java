package com.netease.nrtc.engine.rawapi;

/**
 * 返回码定义
 */
public interface RtcCode {

    /**
     * 调用成功
     */
    int OK = 0;

    /**
     * 调用失败
     */
    int FAILED = -1;

    /**
     * 调用失败 参数非法
     */
    int ILLEGAL_ARGUMENT = -400;

    /**
     * 调用失败 不当的调用顺序
     */
    int ILLEGAL_STATUS = -500;

    /**
     * 调用失败 没有初始化
     */
    int ERR_UNINITIALIZED = -501;

    /**
     * 创建RTC引擎没有可用的缓冲区
     */
    int ERR_NO_AVAILABLE_BUFFER = -100;

    /**
     * 长度限制，例如分段文字或者CallID太长
     */
    int ERR_LENGTH_LIMIT = -600;

    /*
     * 执行非法的操作调用失败
     */
    int ERR_INVALID_OPERATION = -700;

    /**
     * 文件不存在
     */
    int ERR_FILE_NOT_EXIST = -701;

    /**
     * 连接返回的各种code
     */
    interface ConnectCode {
        /**
         * st 200
         * 加入普通直播连接成功
         */
        int CONNECT_COMMON_OK = 200;

        /**
         * st 101
         * 超时未开启音视频
         */
        int CONNECT_ERROR_TIMEOUT = 101;

        /**
         * st 102
         * 直播连通模式和主播时使用为直播模式，普通通话使用为实时模式
         */
        int CONNECT_ERROR_MODE_INCORRECT = 102;

        /**
         * st 103
         * 直播时需要通道为直播模式，否则拒绝。
         */
        int CONNECT_ERROR_LIVE_MODE_INCORRECT = 103;

        /**
         * st 104
         * 普通直播房间人数已满。
         */
        int CONNECT_ERROR_LIVE_USER_LIMIT = 104;

        /**
         * st 105
         * 超过主播上限，无法加入主播连通
         */
        int CONNECT_ERROR_LIVE_HOST_LIMIT = 105;

        /**
         * st 106
         * 用户无主播权限，客户端不应提供该模式（纯语音情况），且用户不应存在
         */
        int CONNECT_ERROR_LIVE_HOST_INVALID = 106;

        /**
         * st 150
         * 服务器内部错误后主动断开，客户端应退出或者重试
         */
        int CONNECT_ERROR_DISCONNECT_SERVER = 150;

        /**
         * st 208
         * 用户设置直播布局错误，设置错误导致客户端内部渲染时异常
         */
        int CONNECT_ERROR_LIVE_LAYOUT_ERROR = 208;

        /**
         * st 301
         * 采样率非法
         */
        int CONNECT_ERROR_SAMPLE_RATE_ILLEGALITY = 301;

        /**
         * st 400
         * 请求参数错误
         */
        int CONNECT_ERROR_INVALID_PARAMS = 400;

        /**
         * st 401
         * 鉴权失败
         */
        int CONNECT_ERROR_AUTH_FAILED = 401;

        /**
         * st 417
         * channelid非法，找不到这个channel
         */
        int CONNECT_ERROR_INVALID_CHANNEL = 417;
    }

    /**
     * RTC-Server事件通知的状态码
     */
    interface LiveEventCode {
        /**
         * type：500
         * 加入直播连通时布局初始化中
         */
        int LIVE_INITIAL = 500;

        /**
         * type：501
         * 加入直播异常。例如：未设置布局，启动单人和多人直播时会提示{"code":501,"errCause":"setup pip layout, but pip is null"}
         */
        int LIVE_PIP_LAYOUT_ERROR = 501;

        /**
         * type：502
         * 有主播加入直播间，并开始连接融合服务器
         */
        int LIVE_START_CONNECTING = 502;

        /**
         * type：503
         * 连接至直播融合服务器成功
         */
        int LIVE_CONNECTED = 503;

        /**
         * type：504
         * 直播房间无法连接到融合服务器
         */
        int LIVE_CONNECT_FAIL = 504;

        /**
         * type：505
         * 成功连至融合服务器，开始推流
         */
        int LIVE_PUSHING = 505;

        /**
         * type：506
         * 无法连接至融合服务器，推流失败
         */
        int LIVE_PUSH_FAIL = 506;

        /**
         * type：507
         * 服务器内部错误
         */
        int LIVE_INNER_ERROR = 507;

        /**
         * type：508
         * 普通连通直播时用户数量超过上限
         */
        int LIVE_USER_COUNT_LIMIT = 508;
    }

    /**
     * RTC-Server加入房间返回的code
     */
    interface RoomServerCode {
        /**
         * room加入房间并更新配置，"code":200
         */
        int ROOM_SERVER_REQUEST_OK = 200;

        /**
         * room加入房间，房间通道并非是直播模式。"code":300
         */
        int ROOM_SERVER_NOT_LIVE_MODE = 300;

        /**
         * room加入房间，人并非是主播身份。"code":301
         */
        int ROOM_SERVER_NOT_ANCHOR = 301;

        /**
         * 失败，客户端和房间服务器的交互失败，请重试。 "code":400
         */
        int ROOM_SERVER_REQUEST_FAILED = 400;

        /**
         * 参数非法，房间服务器不接受这种参数的请求。"code":401
         */
        int ROOM_SERVER_REQUEST_INVALID = 401;

        /**
         * 通道不存在，房间服务器中没有这个通道信息，请检查 "code":404
         */
        int ROOM_SERVER_REQUEST_CHANNEL_NOT_EXIST = 404;

        /**
         * 用户不在通道中，房间服务器中没有这个人或者这个人不在通道中 "code":405
         */
        int ROOM_SERVER_REQUEST_USER_NOT_EXIST = 405;

        /**
         * 数据错误，服务器中可能有原数据不一致，重试或退出 "code":417
         */
        int ROOM_SERVER_REQUEST_DATA_ERROR = 417;

        /**
         * turn服务器地址错误，需要重新拿取。 "code":500
         */
        int ROOM_SERVER_REQUEST_TURN_SERVER_ERROR = 500;

        /**
         * 服务器内部错误，可退出或重试 "code":600
         */
        int ROOM_SERVER_REQUEST_SERVER_ERROR = 600;
    }

    /**
     * 订阅者返回的code
     */
    interface Subscribe {
        /**
         * 视频非静音才能订阅
         */
        int VIDEO_IS_MUTED_ERR = -100;

        /**
         * 视频观众不能订阅（通道模式为直播）
         */
        int IS_AUDIENCE_ERR = -200;

        /**
         * 音频模式订阅异常
         */
        int IS_AUDIO_MODE_ERR = -300;

        /**
         * 重复的动作，需要先取消订阅后才能再订阅
         */
        int ACTION_DUPLICATE_ERR = -400;

        /**
         * 模式冲突，需要先取消visible订阅才能再订阅limit
         */
        int MODE_CONFLICT_ERR = -500;

        /**
         * 超出了最大订阅数量
         */
        int FORBID_ACTION = -600;

        /**
         * 类型冲突，需要先取消SUB然后才能订阅sharing
         */
        int TYPE_CONFLICT_ERR = -700;
    }
}
