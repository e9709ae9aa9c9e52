/*
 * Groups the integer and string codes that the NRtc API takes as arguments or reports back, with
 * each family in its own nested interface so members read as NRtcConstants.Family.NAME. Every
 * field is implicitly public, static and final, so each value is a compile-time constant copied
 * into its callers, and changing one needs every caller rebuilt. Several families match abstract
 * methods of NRtc: ChannelProfile for setChannelProfile, VideoQualityStrategy for
 * setVideoQualityStrategy, UserRole for setRole and getRole, AudioDevice for selectAudioDevice,
 * Subscribe for setLocalVideoSimulcastModel and subscribeVideo, and PublishFallbackOption for
 * setPublishFallbackOption. The same number recurs across families, so a value only has meaning
 * together with the parameter or callback it belongs to.
 */
package com.netease.nrtc.sdk;

public interface NRtcConstants {

    /**
     * 用户退出类型
     */
    interface UserQuitType {
        int NORMAL = 0;
        int TIMEOUT = -1;
    }

    /**
     * Values passed to NRtc.setRole and returned by getRole; only these two roles are defined.
     */
    interface UserRole {
        int NORMAL = 0;
        int AUDIENCE = 1;
    }

    /**
     * 网络质量
     */
    interface NetworkQuality {
        /**
         * VIDEO_OFF sits outside the quality scale; among the other three a larger number means a
         * worse network, so 0 is best and 2 is worst.
         */
        int VIDEO_OFF = -1;// 视频关闭
        int EXCELLENT = 0;// 网络状态-好
        int ORDINARY = 1;// 网络状态-一般
        int BAD = 2;// 网络状态-坏
    }

    /**
     * 错误事件类型
     */
    interface ErrorEvent {
        /**
         * Category of an error; each category pairs with one prefix group in ErrorCode below:
         * RESERVE_ with EVENT_RESERVE, JOIN_ with EVENT_JOIN and LOCAL_ with EVENT_LOCAL.
         */
        int EVENT_RESERVE = 1;// 预约接口异常
        int EVENT_JOIN = 2;// 加入房间异常
        int EVENT_LOCAL = 3;// 本地异常
    }

    /**
     * 错误码
     */
    interface ErrorCode {

        /**
         * Codes are grouped by prefix, not by number range: reserve codes are 414, 600 and 601,
         * join codes are scattered from 101 to 417, and local codes run from 11001 to 11005; no
         * two codes in this family share a value.
         */
        int RESERVE_ERROR_INVALID_PARAMETER = 414;// 无效的参数【预约接口】
        int RESERVE_ERROR_MORE_THAN_TWO_USER = 600;// 人数过多（超出两人）【预约接口】
        int RESERVE_ERROR_RESERVE_SERVER_FAIL = 601;// 后台服务器呼叫失败【预约接口】

        int JOIN_ERROR_CONNECT_SERVER_TIMEOUT = 101;// 连接服务器超时
        int JOIN_ERROR_MODE_INCORRECT = 102;// 工作模式和房间的模式不一致
        int JOIN_ERROR_LIVE_MODE_INCORRECT = 103;// 直播模式不一致
        int JOIN_ERROR_LIVE_USER_LIMIT = 104;// 房间用户数超过上限
        int JOIN_ERROR_LIVE_HOST_LIMIT = 105;// 主播超过上限
        int JOIN_ERROR_INVALID_CHANNEL = 417;// 无效的频道号
        int JOIN_ERROR_INVALID_PARAMS = 400;// 无效参数
        int JOIN_ERROR_AUTH_FAILED = 401;// 加入失败（认证失败）
        int JOIN_ERROR_LIVE_HOST_INVALID = 106;// 主播无效
        int JOIN_ERROR_LIVE_LAYOUT_ERROR = 208;// 排版失败
        int JOIN_ERROR_SAMPLE_RATE_ILLEGALITY = 301; //采样率不支持
        int LOCAL_ERROR_CHANNEL_DISCONNECTED = 11001;// 连接断开
        int LOCAL_ERROR_VERSION_LOCAL_LOW = 11002;// 本地版本低
        int LOCAL_ERROR_VERSION_REMOTE_LOW = 11003;// 远端版本低
        int LOCAL_ERROR_CHANNEL_CLOSED = 11004;// 房间解散
        int LOCAL_ERROR_CHANNEL_KICKED = 11005;// 被踢出房间

    }

    /**
     * 操作系统类别
     */
    interface OSCategory {
        /**
         * Values are not contiguous (1, 6, 256), so treat them as identifiers rather than as an
         * index.
         */
        int DEFAULT = 1;// 默认
        int TV = 6;// Android TV
        int WATCH = 256;// 手表
    }

    /**
     * 网络连接类型
     */
    interface ConnectionType {
        /**
         * The numbers do not follow network generation: 4G is 30, 3G is 40 and 2G is 50, so
         * ordering comparisons on these values do not rank link speed.
         */
        int CONNECTION_UNKNOWN = 0;
        int CONNECTION_ETHERNET = 10;
        int CONNECTION_WIFI = 20;
        int CONNECTION_2G = 50;
        int CONNECTION_3G = 40;
        int CONNECTION_4G = 30;
        int CONNECTION_BLUETOOTH = 60;
        int CONNECTION_NONE = 70;
    }

    /**
     * 视频帧率
     */
    interface VideoFrameRate {
        /**
         * Each value equals its frames per second, so it can be used directly as a rate.
         */
        int FRAME_RATE_5 = 5;// 帧率5
        int FRAME_RATE_8 = 8;// 帧率8
        int FRAME_RATE_10 = 10;// 帧率10
        int FRAME_RATE_15 = 15;// 帧率15
        int FRAME_RATE_20 = 20;// 帧率20
        int FRAME_RATE_25 = 25;// 帧率25
        int FRAME_RATE_30 = 30;// 帧率30
    }

    /**
     * 视频质量
     */
    interface VideoQuality {
        /**
         * Numeric order differs from resolution order: 720P is 5 while 540P is 6, so comparing
         * these values with less-than or greater-than does not rank quality.
         */
        int QUALITY_DEFAULT = 0;// 默认
        int QUALITY_LOW = 1;// 低
        int QUALITY_MEDIUM = 2;// 中
        int QUALITY_HIGH = 3;// 高
        int QUALITY_480P = 4;// 480P
        int QUALITY_540P = 6;// 540P
        int QUALITY_720P = 5;// 720P
        int QUALITY_1080P = 7;// 1080P
    }

    interface AudioDevice {
        /**
         * Arguments for NRtc.selectAudioDevice.
         */
        int SPEAKER_PHONE = 0;// 扬声器
        int WIRED_HEADSET = 1;// 有线耳机
        int EARPIECE = 2;// 听筒
        int BLUETOOTH_HEADSET = 3;// 蓝牙耳机
        int WIRED_SPEAKER = 4; // 外置扬声器
        int BLUETOOTH_SPEAKER = 5; // 蓝牙扬声器
    }

    /**
     * 视频质量调整策略
     */
    interface VideoQualityStrategy {
        //质量优先
        int PreferImageQuality = 2;
        //流畅优先
        int PreferFrameRate = 1;
        //屏幕共享
        int ScreenSharing = 3;
    }

    interface VideoScalingType {
        int SCALE_ASPECT_FIT = 0;
        int SCALE_ASPECT_FILL = 1;
        int SCALE_ASPECT_BALANCED = 2;
    }

    /**
     * Arguments for NRtc.setChannelProfile, with DEFAULT as 0.
     */
    interface ChannelProfile {
        int CHANNEL_PROFILE_DEFAULT = 0;
        int CHANNEL_PROFILE_HIGH_QUALITY_MUSIC = 1;
    }

    interface CaptureVideoOrientation {
        int ORIENTATION_PORTRAIT = 0;
        int ORIENTATION_LANDSCAPE_RIGHT = 1;
        int ORIENTATION_PORTRAIT_UPSIDEDOWN = 2;
        int ORIENTATION_LANDSCAPE_LEFT = 3;
    }

    /**
     * 视频裁剪比例
     */
    interface VideoCropRatio {
        /**
         * Values are not contiguous (0, 1, 2, 4, 6), so refer to them through these constants
         * instead of counting.
         */
        int CROP_RATIO_NONE = 0;// 无裁剪
        int CROP_RATIO_16_9 = 1;// 16 : 9
        int CROP_RATIO_4_3 = 2;// 4 : 3
        int CROP_RATIO_1_1 = 4;// 1 : 1
        int CROP_RATIO_9_8 = 6;// 9 : 8
    }

    /**
     * 编解码模式
     */
    interface MediaCodecMode {
        /**
         * Unlike most families these are strings matched by text, and a typo in a literal would
         * not be caught by the compiler, so pass the constants.
         */
        String MEDIA_CODEC_AUTO = "media_codec_auto"; // 自动选择硬件或软件编解码
        String MEDIA_CODEC_HARDWARE = "media_codec_hardware"; // 硬件编解码
        String MEDIA_CODEC_SOFTWARE = "media_codec_software"; // 软件编解码
    }

    /**
     * 音频增强算法模式
     */
    interface AudioEffectMode {
        String AUDIO_EFFECT_MODE_DISABLE = "audio_effect_mode_disable";// 关闭音频增强算法
        String AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY = "audio_effect_mode_platform_builtin_priority";// 优先使用平台内置的音频增强算法
        String AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY = "audio_effect_mode_sdk_builtin_priority";// 优先使用SDK自带的音频增强算法
    }

    /**
     * 直播事件
     */
    interface LiveEventCode {
        /**
         * Live event codes form the contiguous range 500 to 508, starting from the initial state.
         */
        int LIVE_INITIAL = 500;// 初始状态
        int LIVE_PIP_LAYOUT_ERROR = 501;// pip布局失败
        int LIVE_START_CONNECTING = 502;// 开始连接
        int LIVE_CONNECTED = 503;// 连接成功
        int LIVE_CONNECT_FAIL = 504;// 连接失败
        int LIVE_PUSHING = 505;// 推流中
        int LIVE_PUSH_FAIL = 506;// 推流失败
        int LIVE_INNER_ERROR = 507;// 内部错误
        int LIVE_USER_COUNT_LIMIT = 508;// 人数超过上限
    }

    interface AudioSampleRate {
        int SAMPLE_RATE_8000_HZ = 8000;// 采样率8000
        int SAMPLE_RATE_16000_HZ = 16000;// 采样率16000
        int SAMPLE_RATE_32000_HZ = 32000;// 采样率32000
        int SAMPLE_RATE_48000_HZ = 48000;// 采样率48000
    }

    /**
     * 音频编码类型
     */
    interface AudioCodecs {
        int Codec_ILBC = 5;// ILBC
        int Codec_Opus = 4;// Opus
        int Codec_G722 = 3;// G722
        int Codec_G711 = 2;// G711
    }

    /**
     * 音频dump开关
     */
    interface AudioProcessDumpFlag {
        /**
         * kApmDisable, kApmAllDump and kApmKeyDump are the global switches 0, 1 and 2, while
         * per-algorithm dumps use hundreds: 100 and 101 for echo cancellation, 200 for the mobile
         * echo canceller, 300 for noise suppression and 400 for gain control.
         */
        int kApmAecDetailDump = 101;// 回声消除算法（细节）
        int kApmAecKeyDump = 100;// 回声消除算法（关键）
        int kApmAgcKeyDump = 400;// 自动增益控制（关键）
        int kApmDisable = 0;// 关闭
        int kApmNsKeyDump = 300;// 降噪算法（关键）
        int kApmAecmKeyDump = 200;// 回声消除算法（移动端）（关键）
        int kApmAllDump = 1;// 全部开启
        int kApmKeyDump = 2;// 关键
    }

    /**
     * AGC模式
     */
    interface AgcMode {
        int kAdaptiveAnalog = 0;// 自适应模拟模式
        int kAdaptiveDigital = 1;// 自适应数字模式
        int kFixedDigital = 2;// 固定数字模式
    }

    /**
     * 音频录音类型
     */
    interface AudioRecordType {
        int REC_TYPE_AUDIO_AAC = 8;// aac录音格式
        int REC_TYPE_AUDIO_WAV = 4;// wav录音格式
    }

    /**
     * 设备状态
     */
    interface DeviceEvent {
        /**
         * Camera events use values from 1001 to 1111 and audio events from 3001 to 3104, so the
         * thousands digit separates video from audio.
         */
        int AUDIO_MIXING_ERROR = 3102;// 伴音错误
        int AUDIO_MIXING_FINISHED = 3104;// 伴音结束
        int AUDIO_RECORDER_CLOSED = 3004;// 音频采集关闭
        int AUDIO_RECORDER_OPEN_ERROR = 3002;// 音频采集打开错误
        int AUDIO_RECORDER_OPENED = 3005;// 音频采集已打开
        int AUDIO_RECORDER_OPENING = 3001;// 音频采集打开中
        int AUDIO_RECORDER_RUNNING_FREEZED = 3003;// 音频采集运行中被冻结
        int VIDEO_CAMERA_CLOSED = 1004;// 视频采集摄像头关闭
        int VIDEO_CAMERA_OPEN_ERROR = 1002;// 视频采集摄像头打开错误
        int VIDEO_CAMERA_OPENED = 1005;// 视频采集摄像头已打开
        int VIDEO_CAMERA_OPENING = 1001;// 视频采集摄像头打开中
        int VIDEO_CAMERA_RUNNING_FREEZED = 1003;// 视频采集摄像头运行中被冻结
        int VIDEO_CAMERA_SWITCH_ERROR = 1111;// 视频采集摄像头切换失败
        int VIDEO_CAMERA_SWITCH_OK = 1110;// 视频采集摄像头切换成功

    }

    /**
     * 加密传输算法
     */
    interface Encryption {
        /**
         * Value 1 is not assigned; NONE is 0 and the AES variants run from 2 to 6.
         */
        int ENCRYPT_TYPE_NONE = 0; // 无加密
        int ENCRYPT_TYPE_AES128ECB = 2; // AES-128-ECB
        int ENCRYPT_TYPE_AES256CBC = 3; // AES-256-CBC
        int ENCRYPT_TYPE_AES256CTR = 4; // AES-256-CTR
        int ENCRYPT_TYPE_AES128XTS = 5; // AES-128-XTS
        int ENCRYPT_TYPE_AES256XTS = 6; // AES-256-XTS
    }

    interface Subscribe {
        /**
         * Two separate parameters share this family: PUBLISH_MODEL_ values go to
         * setLocalVideoSimulcastModel and VIDEO_TYPE_ values go to subscribeVideo, and both start
         * at 0, so the names, not the numbers, tell them apart.
         */
        int PUBLISH_MODEL_SINGLE_STREAM = 0;// 单流模式
        int PUBLISH_MODEL_DUAL_STREAM = 1;// 双流模式
        int VIDEO_TYPE_HIGH_RES = 0;// 大流
        int VIDEO_TYPE_LOW_RES = 2;// 小流
    }


    /**
     * 服务器录制模式
     */
    interface ServerRecordMode {
        int MIX_AND_SINGLE = 0;
        int MIX = 1;
        int SINGLE = 2;
    }

    /**
     * 房间服务器返回码
     */
    interface RoomServerCode {
        int ROOM_SERVER_REQUEST_OK = 200;
        int ROOM_SERVER_NOT_LIVE_MODE = 300;
        int ROOM_SERVER_NOT_ANCHOR = 301;
        int ROOM_SERVER_REQUEST_FAILED = 400;
        int ROOM_SERVER_REQUEST_INVALID = 401;
        int ROOM_SERVER_REQUEST_CHANNEL_NOT_EXIST = 404;
        int ROOM_SERVER_REQUEST_USER_NOT_EXIST = 405;
        int ROOM_SERVER_REQUEST_DATA_ERROR = 417;
        int ROOM_SERVER_REQUEST_TURN_SERVER_ERROR = 500;
        int ROOM_SERVER_REQUEST_SERVER_ERROR = 600;
    }

    interface PublishFallbackOption {
        /**
         * Arguments for NRtc.setPublishFallbackOption; value 1 is not defined.
         */
        int STREAM_FALLBACK_DISABLED = 0;
        int STREAM_FALLBACK_AUDIO_ONLY = 2;
    }

}
