/*
 * Declares constant codes for network-quality levels and device errors.
 */
package com.netease.nrtc.engine.rawapi;

public class RtcEvent {

	public static class NetworkQuality {
		public static final int EXCELLENT = 0;
		public static final int GOOD = 1;
		public static final int POOR = 2;
		public static final int BAD = 3;
	}

	/**
	 * Each device error is a distinct single bit (1, 2, 4, 8), so several can be ORed into one
	 * mask. For example, audio input plus video capture gives 5.
	 */
	public interface DeviceError {
		/**
		 * 音频输入或采集错误
		 */
		int AUDIO_INPUT = 1;
		/**
		 * 音频播放错误
		 */
		int AUDIO_OUTPUT = 1 << 1;
		/**
		 * 视频采集错误
		 */
		int VIDEO_CAPTURE = 1 << 2;
		/**
		 * 视频绘制错误
		 */
		int VIDEO_RENDER = 1 << 3;
	}
}
