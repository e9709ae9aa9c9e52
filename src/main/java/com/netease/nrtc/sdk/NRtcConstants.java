package com.netease.nrtc.sdk;

/**
 * 常量定义
 */
public interface NRtcConstants {

	/**
	 * The values run from 0 to 4 with no gaps. getConnectStatus returns one of them.
	 */
	interface ConnectStatus {
		/**
		 * 未连接
		 */
		public static final int NONE = 0;

		/**
		 * 连接中
		 */
		public static final int CONNECT_ING = 1;

		/**
		 * 已连接
		 */
		public static final int CONNECTED = 2;

		/**
		 * 断开重连中
		 */
		public static final int RE_CONNECT_ING = 3;

		/**
		 * 断开连接
		 */
		public static final int DISCONNECT = 4;
	}

	/**
	 * There is no value 1. Pass these constants to setPublishFallbackOption rather than a computed
	 * index.
	 */
	interface PublishFallbackOption {
		/**
		 * 发送端弱网不降级
		 */
		public static final int STREAM_FALLBACK_DISABLED = 0;

		/**
		 * 发送端弱网降级只推流音频
		 */
		public static final int STREAM_FALLBACK_AUDIO_ONLY = 2;
	}

	interface Subscribe {
		/**
		 * The suppression only affects warnings. Both mode values stay part of the API used by
		 * setLocalVideoSimulcastModel.
		 */
		@SuppressWarnings("unused")
		public static final int PUBLISH_MODEL_SINGLE_STREAM = 0;                    //单流模式
		@SuppressWarnings("unused")
		public static final int PUBLISH_MODEL_DUAL_STREAM = 1;                    //双流模式

		public static final int VIDEO_TYPE_HIGH_RES = 0;                            //高分辨率
		/**
		 * The low-resolution type is 2, not 1. Pass these constants to subscribeVideo rather than
		 * counting up from the high-resolution value.
		 */
		public static final int VIDEO_TYPE_LOW_RES = 2;                            //低分辨率
	}

	/**
	 * No constant here has the value 1.
	 */
	interface Encryption {
		/**
		 * none encrypt mode.
		 */
		public static final int ENCRYPT_TYPE_NONE = 0;
		/**
		 * aes128 ecb encrypt mode.
		 */
		public static final int ENCRYPT_TYPE_AES128ECB = 2;
		/**
		 * aes256 cbc encrypt mode.
		 */
		public static final int ENCRYPT_TYPE_AES256CBC = 3;

		/**
		 * aes256 ctr encrypt mode.
		 */
		public static final int ENCRYPT_TYPE_AES256CTR = 4;

		/**
		 * aes128 xts encrypt mode.
		 */
		public static final int ENCRYPT_TYPE_AES128XTS = 5;
		/**
		 * aes256 xts encrypt mode.
		 */
		public static final int ENCRYPT_TYPE_AES256XTS = 6;
	}


	/**
	 * local audio codecs。
	 */
	interface AudioCodecs {
		/**
		 * The codec values run from 2 to 5 and are not declared in numeric order.
		 */
		public static final int Codec_ILBC = 5;                            //< local audio codecs: iLBC.
		public static final int Codec_G711 = 2;                            //< local audio codecs: G711.
		public static final int Codec_Opus = 4;                            //< local audio codecs: Opus.
		public static final int Codec_G722 = 3;                            //< local audio codecs: G722.
	}

	/**
	 * Audio SampleRate。
	 */
	interface AudioSampleRate {
		/**
		 * Each value is the sample rate in Hz.
		 */
		public static final int SAMPLE_RATE_8000_HZ = 8000;                //< sample rate: 8K.
		public static final int SAMPLE_RATE_16000_HZ = 16000;            //< sample rate: 16K.
		public static final int SAMPLE_RATE_32000_HZ = 32000;            //< sample rate: 32K.
		public static final int SAMPLE_RATE_48000_HZ = 48000;            //< sample rate: 48K.
	}

	/**
	 * Audio SaveType。
	 */
	interface AudioRecordType {
		public static final int REC_TYPE_AUDIO_WAV = 4;                    //< record type: wav.
		public static final int REC_TYPE_AUDIO_AAC = 8;                    //< record type: aac.
	}

	/**
	 * Audio AgcMode。
	 */
	interface AgcMode {

		/**
		 * Adaptive analog gain control.
		 */
		public static final int kAdaptiveAnalog = 0;

		/**
		 * Adaptive digital gain control.
		 */
		public static final int kAdaptiveDigital = 1;

		/**
		 * Fixed digital gain.
		 */
		public static final int kFixedDigital  = 2;
	}


	/**
	 * VideoQuality。
	 */
	interface VideoQuality {
		public static final int QUALITY_DEFAULT = 0;                        //< default video profile.
		public static final int QUALITY_LOW = 1;                            //< video profile: low.
		public static final int QUALITY_MEDIUM = 2;                        //< video profile: medium.
		public static final int QUALITY_HIGH = 3;                            //< video profile: high.
		public static final int QUALITY_480P = 4;                            //< video profile: 480P.
		public static final int QUALITY_720P = 5;                            //< video profile: 720P.
		/**
		 * The numbers do not follow resolution order: 540P is 6 while 720P is 5. Do not compare
		 * quality levels by their value.
		 */
		public static final int QUALITY_540P = 6;                            //< video profile: 540P.
		public static final int QUALITY_1080P = 7;                            //< video profile: 1080P.
	};


	/**
	 * Each code is LIVE_INITIAL plus an offset. For example, LIVE_USER_COUNT_LIMIT is 500 + 8 =
	 * 508, and changing LIVE_INITIAL shifts every code after it. Like all constants here, the
	 * values are inlined into the code that uses them, so callers must be recompiled after any
	 * change.
	 */
	interface LiveEventCode {
		public static final int LIVE_INITIAL = 500;                        //< Initial state.
		public static final int LIVE_PIP_LAYOUT_ERROR = LIVE_INITIAL + 1;            //< Server PIP layout set fail.
		public static final int LIVE_START_CONNECTING = LIVE_INITIAL + 2;            //< 开始连接直播推流服务器
		public static final int LIVE_CONNECTED = LIVE_INITIAL + 3;                    //< 已连接直播推流服务器
		public static final int LIVE_CONNECT_FAIL = LIVE_INITIAL + 4;                //< 连接直播推流服务器失败
		public static final int LIVE_PUSHING = LIVE_INITIAL + 5;                    //< 正在推流
		public static final int LIVE_PUSH_FAIL = LIVE_INITIAL + 6;                    //< 推流失败
		public static final int LIVE_INNER_ERROR = LIVE_INITIAL + 7;                //< 内部错误
		public static final int LIVE_USER_COUNT_LIMIT = LIVE_INITIAL + 8;            //< 房间用户数已超限
	}


	interface NetworkQuality {
		/**
		 * The range is -1 to 2. The negative value means video is closed, not a quality level.
		 */
		public static final int VIDEO_OFF = -1;                            //< Network quality: video closed.
		public static final int EXCELLENT = 0;                            //< Network quality: Excellent
		public static final int ORDINARY = 1;                                //< Network quality: Ordinary
		public static final int BAD = 2;                                    //< Network quality: Bad.
	}


	interface UserRole {
		public static final int NORMAL = 0;                                //< Client role: normal.
		public static final int AUDIENCE = 1;                                //< Client role: audience.
	}


	interface CommunicateMode {
		public static final int VIDEO_MODE = 1;                            //< Communicate mode: video
		public static final int AUDIO_MODE = 2;                            //< Communicate mode: audio
	}


	/**
	 * @brief Audio Effect Mode
	 */
	interface AudioEffectMode {
		String AUDIO_EFFECT_MODE_DISABLE = "audio_effect_mode_disable";
		String AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY = "audio_effect_mode_platform_builtin_priority";
		/**
		 * These modes are Strings. Compare them with equals(), not ==.
		 */
		String AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY = "audio_effect_mode_sdk_builtin_priority";
	}

	interface MediaCodecMode {
		String MEDIA_CODEC_AUTO = "media_codec_auto";               // auto select by SDK
		String MEDIA_CODEC_HARDWARE = "media_codec_hardware";       // only use HW
		/**
		 * These modes are Strings. Compare them with equals(), not ==.
		 */
		String MEDIA_CODEC_SOFTWARE = "media_codec_software";       // only use SW
	}

	/**
	 * The values are grouped by hundreds, with 0 disabling the dump.
	 */
	interface AudioProcessDumpFlag {
		int kApmDisable = 0;
		int kApmAllDump = 1;
		int kApmKeyDump = 2;
		int kApmAecKeyDump = 100;
		int kApmAecDetailDump = 101;
		int kApmAecmKeyDump = 200;
		int kApmNsKeyDump = 300;
		int kApmAgcKeyDump = 400;
	}

	/**
	 * Preload results are 3201 to 3204 and are reported through onAudioEffectPreload. 3205 comes
	 * through onAudioEffectPlayEvent. None of these values overlap the DeviceEvent audio codes.
	 */
	interface AudioEffect{
		/**
		 * 预加载音效成功
		 */
		int AUDIO_EFFECT_PRELOAD_SUCCESS = 3201;
		/**
		 * 可预加载音效数量达到上限
		 */
		int AUDIO_EFFECT_PRELOAD_COUNT_LIMIT = 3202;
		/**
		 * 文件时长过长
		 */
		int AUDIO_EFFECT_PRELOAD_TOO_LONG = 3203;
		/**
		 * 音效文件预加载失败
		 */
		int AUDIO_EFFECT_PRELOAD_FAILED  = 3204;
		/**
		 * 音效文件播放完毕
		 */
		int AUDIO_EFFECT_PLAY_COMPLETE = 3205;
	}

	/**
	 * Camera events are numbered in the 1000s, and microphone and mixing events in the 3000s. The
	 * recorder values are not listed in numeric order: freezing is 3003.
	 */
	interface DeviceEvent {

		/**
		 * 摄像头正在打开。
		 */
		public static final int VIDEO_CAMERA_OPENING = 1001;

		/**
		 * 摄像头打开失败。
		 */
		public static final int VIDEO_CAMERA_OPEN_ERROR = 1002;

		/**
		 * 摄像头采集卡住。
		 */
		public static final int VIDEO_CAMERA_RUNNING_FREEZED = 1003;

		/**
		 * 摄像头采集关闭。
		 */
		public static final int VIDEO_CAMERA_CLOSED = 1004;

		/**
		 * 摄像头采集开启。
		 */
		public static final int VIDEO_CAMERA_OPENED = 1005;

		/**
		 * 摄像头切换成功。
		 */
		public static final int VIDEO_CAMERA_SWITCH_OK = 1110;

		/**
		 * 摄像头切换失败。
		 */
		public static final int VIDEO_CAMERA_SWITCH_ERROR = 1111;

		/**
		 * 麦克风开启中。
		 */
		public static final int AUDIO_RECORDER_OPENING = 3001;

		/**
		 * 麦克风开启失败。
		 */
		public static final int AUDIO_RECORDER_OPEN_ERROR = 3002;

		/**
		 * 麦克风被关闭。
		 */
		public static final int AUDIO_RECORDER_CLOSED = 3004;

		/**
		 * 麦克风开启成功。
		 */
		public static final int AUDIO_RECORDER_OPENED = 3005;

		/**
		 * 麦克风采集卡住。
		 */
		public static final int AUDIO_RECORDER_RUNNING_FREEZED = 3003;


		/**
		 * 混音操作失败
		 */
		public static final int AUDIO_MIXING_ERROR = 3102;

		/**
		 * 混音任务完毕
		 */
		public static final int AUDIO_MIXING_FINISHED = 3104;
	}

	/**
	 * OS Category
	 */
	interface OSCategory {
		/**
		 * These values are not contiguous. DEFAULT (1) is what EngineConfig.Builder uses when
		 * osType is never set.
		 */
		public static final int DEFAULT = 1;
		public static final int TV = 6;
		public static final int WATCH = 256;
	};

	interface VideoQualityStrategy {
		/**
		 * Declared out of numeric order. The values run from 1 to 3.
		 */
		public static final int ScreenSharing = 3;
		public static final int PreferFrameRate = 1;
		public static final int PreferImageQuality = 2;
	};

	/**
	 * 频道属性
	 */
	interface ChannelProfile {
		public static final int CHANNEL_PROFILE_DEFAULT = 0;
		public static final int CHANNEL_PROFILE_HIGH_QUALITY_MUSIC = 1;
	}

	interface AudioDevice {
		public static final int SPEAKER_PHONE = 0;                //< 设备: 手机扬声器.
		public static final int WIRED_HEADSET = 1;                //< 设备: 有线耳麦.
		public static final int EARPIECE = 2;                    //< 设备: 手机听筒.
		public static final int BLUETOOTH_HEADSET = 3;            //< 设备: 蓝牙耳机.
		public static final int WIRED_SPEAKER = 4;                //< 设备: 外置有线扬声器.
		public static final int BLUETOOTH_SPEAKER = 5;            //< 设备: 外置蓝牙扬声器.
	}

	interface VideoScalingType {
		public static final int SCALE_ASPECT_FIT = 0;
		public static final int SCALE_ASPECT_FILL = 1;
		public static final int SCALE_ASPECT_BALANCED = 2;
	};

	interface VideoFrameRate {
		public static final int FRAME_RATE_5 = 5;
		public static final int FRAME_RATE_8 = 8;
		public static final int FRAME_RATE_10 = 10;
		public static final int FRAME_RATE_15 = 15;
		public static final int FRAME_RATE_20 = 20;
		public static final int FRAME_RATE_25 = 25;
		public static final int FRAME_RATE_30 = 30;
	}


	/**
	 * orientation for captured video.
	 */
	interface CaptureVideoOrientation {
		/**
		 * Declared out of numeric order. By value: 0 is portrait, 1 landscape right, 2 upside down
		 * portrait and 3 landscape left.
		 */
		public static final int ORIENTATION_PORTRAIT = 0;                            //< Recording portrait mode.
		public static final int ORIENTATION_PORTRAIT_UPSIDEDOWN = 2;                 //< Recording upside down portrait mode.
		public static final int ORIENTATION_LANDSCAPE_RIGHT = 1;                     //< Recording landscape mode.
		public static final int ORIENTATION_LANDSCAPE_LEFT = 3;                     //< Recording inverted landscape mode.
	}


	/**
	 * video output crop ratio. crop input image to this ratio.
	 */
	interface VideoCropRatio {
		public static final int CROP_RATIO_NONE = 0;                    //< No crop.
		public static final int CROP_RATIO_16_9 = 1;
		public static final int CROP_RATIO_4_3 = 2;
		public static final int CROP_RATIO_1_1 = 4;
		/**
		 * The numeric values are not contiguous. Use the named ratio, not its number.
		 */
		public static final int CROP_RATIO_9_8 = 6;
	}


	interface ConnectionType {
		public static final int CONNECTION_UNKNOWN = 0;
		public static final int CONNECTION_ETHERNET = 10;
		public static final int CONNECTION_WIFI = 20;
		public static final int CONNECTION_4G = 30;
		public static final int CONNECTION_3G = 40;
		public static final int CONNECTION_2G = 50;
		public static final int CONNECTION_BLUETOOTH = 60;
		/**
		 * The "none" type is 70, not 0. Zero means unknown, so 0 must not be read as "no
		 * connection".
		 */
		public static final int CONNECTION_NONE = 70;
	}

	/**
	 * 服务器返回状态码
	 * */
	interface RoomServerCode {
		public static final int ROOM_SERVER_REQUEST_OK              = 200;
		public static final int ROOM_SERVER_NOT_LIVE_MODE           = 300;
		public static final int ROOM_SERVER_NOT_ANCHOR             = 301;
		/**
		 * The same numbers appear in ErrorCode with other meanings (401, 417). Read a code only
		 * together with the interface it comes from.
		 */
		public static final int ROOM_SERVER_REQUEST_FAILED          = 400;
		public static final int ROOM_SERVER_REQUEST_INVALID         = 401;
		public static final int ROOM_SERVER_REQUEST_CHANNEL_NOT_EXIST  = 404;
		public static final int ROOM_SERVER_REQUEST_USER_NOT_EXIST = 405;
		public static final int ROOM_SERVER_REQUEST_DATA_ERROR      = 417;
		public static final int ROOM_SERVER_REQUEST_TURN_SERVER_ERROR   = 500;
		public static final int ROOM_SERVER_REQUEST_SERVER_ERROR    = 600;
	}

	/**
	 * 服务器录制模式
	 */
	interface ServerRecordMode {
		public static final int MIX_AND_SINGLE = 0;   // 混流和单流
		public static final int MIX = 1;              // 只有混流
		public static final int SINGLE = 2;           // 只有单流
	}

	/**
	 * 错误事件类型
	 */
	interface ErrorEvent {
		/**
		 * 预约房间相关错误
		 */
		public static final int EVENT_RESERVE = 1;
		/**
		 * 加入频道相关错误
		 */
		public static final int EVENT_JOIN = 2;
		/**
		 * 本地相关错误
		 */
		public static final int EVENT_LOCAL = 3;
	}

	/**
	 * 错误码
	 */
	interface ErrorCode {
		/**
		 * 预约房间失败，参数错误
		 */
		public static final int RESERVE_ERROR_INVALID_PARAMETER = 414;
		/**
		 * 预约房间失败，用户数超过两人
		 */
		public static final int RESERVE_ERROR_MORE_THAN_TWO_USER = 600;
		/**
		 * 预约房间失败，请求服务器失败。
		 */
		public static final int RESERVE_ERROR_RESERVE_SERVER_FAIL = 601;
		/**
		 * 加入频道失败，连接服务器超时。
		 */
		public static final int JOIN_ERROR_CONNECT_SERVER_TIMEOUT = 101;
		/**
		 * 加入频道失败，模式不正确。
		 */
		public static final int JOIN_ERROR_MODE_INCORRECT = 102;
		/**
		 * 加入频道失败，直播模式不正确。
		 */
		public static final int JOIN_ERROR_LIVE_MODE_INCORRECT = 103;
		/**
		 * 加入频道失败，直播用户数超过限制。
		 */
		public static final int JOIN_ERROR_LIVE_USER_LIMIT = 104;
		/**
		 * 加入频道失败，主播数超过限制。
		 */
		public static final int JOIN_ERROR_LIVE_HOST_LIMIT = 105;
		/**
		 * 加入频道失败，频道无效。
		 */
		public static final int JOIN_ERROR_INVALID_CHANNEL = 417;
		/**
		 * 加入频道失败，参数无效。
		 */
		public static final int JOIN_ERROR_INVALID_PARAMS = 400;
		/**
		 * 加入频道失败，认证失败。
		 */
		public static final int JOIN_ERROR_AUTH_FAILED = 401;
		/**
		 * 加入频道失败，主播无效。
		 */
		public static final int JOIN_ERROR_LIVE_HOST_INVALID = 106;
		/**
		 * 加入频道失败，直播布局错误
		 */
		public static final int JOIN_ERROR_LIVE_LAYOUT_ERROR = 208;
		/**
		 * 加入频道失败,采样率不合法
		 */
		public static final int JOIN_ERROR_SAMPLE_RATE_ILLEGALITY = 301;
		/**
		 * 频道连接断开
		 */
		public static final int LOCAL_ERROR_CHANNEL_DISCONNECTED = 11001;
		/**
		 * 本地版本过低
		 */
		public static final int LOCAL_ERROR_VERSION_LOCAL_LOW = 11002;
		/**
		 * 对端版本过低
		 */
		public static final int LOCAL_ERROR_VERSION_REMOTE_LOW = 11003;
		/**
		 * 频道已关闭
		 */
		public static final int LOCAL_ERROR_CHANNEL_CLOSED = 11004;
		/**
		 * 被踢出频道
		 */
		public static final int LOCAL_ERROR_CHANNEL_KICKED = 11005;
	}

	/**
	 * 用户离开类型
	 */
	interface UserQuitType {
		public static final int NORMAL = 0;
		/**
		 * Timeout is negative and normal is 0. This is the type passed to NRtcCallback.onUserLeft.
		 */
		public static final int TIMEOUT = -1;
	}


}
