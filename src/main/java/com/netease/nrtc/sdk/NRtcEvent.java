/*
 * Declares integer codes for user quit reasons, event categories, error conditions and network
 * quality levels.
 */
package com.netease.nrtc.sdk;

public interface NRtcEvent {

	interface UserQuitType {
		int NORMAL = 0;//对端主动离开
		int TIMEOUT = -1;//超时断开（对端突然掉线或断网）
	}

	interface Event {
		int EVENT_RESERVE = 1;
		int EVENT_JOIN = 2;
		int EVENT_LOCAL = 3;
	}

	/**
	 * Codes fall into ranges by kind: 101 for the join timeout, 414, 600 and 601 for reserve
	 * failures, 10001 to 10004 for local device errors, and 11001 to 11003 for channel disconnect
	 * and version mismatch.
	 */
	interface Error {
		/**
		 * 加入房间，连接服务器超时
		 */
		int JOIN_ERROR_CONNECT_SERVER_TIMEOUT = 101;

		/**
		 * 错误码――音频输入或采集错误
		 */
		int LOCAL_ERROR_DEVICE_AUDIO_INPUT = 10001;
		/**
		 * 错误码――音频播放错误
		 */
		int LOCAL_ERROR_DEVICE_AUDIO_OUTPUT = 10002;
		/**
		 * 错误码――视频采集错误
		 */
		int LOCAL_ERROR_DEVICE_VIDEO_CAPTURE = 10003;
		/**
		 * 错误码――视频绘制错误
		 */
		int LOCAL_ERROR_DEVICE_VIDEO_RENDER = 10004;
		/**
		 * 和服务器断开连接导致的本地离开
		 */
		int LOCAL_ERROR_CHANNEL_DISCONNECTED = 11001;

		/**
		 * 领取失败，参数无效
		 */
		int RESERVE_ERROR_INVALID_PARAMETER = 414;
		/**
		 * 领取失败，超过2人
		 */
		int RESERVE_ERROR_MORE_THAN_TWO_USER = 600;
		/**
		 * 领取失败，调用app服务器回调失败，info是具体错误
		 */
		int RESERVE_ERROR_RESERVE_SERVER_FAIL = 601;
		/**
		 * sdk版本过低
		 */
		int LOCAL_ERROR_VERSION_LOCAL_LOW = 11002;
		/**
		 * 对端sdk版本过低
		 */
		int LOCAL_ERROR_VERSION_REMOTE_LOW = 11003;

	}

	/**
	 * Same values as RtcEvent.NetworkQuality, from EXCELLENT 0 to BAD 3.
	 */
	interface NetworkQuality {
		int EXCELLENT = 0;
		int GOOD = 1;
		int POOR = 2;
		int BAD = 3;
	}
}
