/*
 * Placeholder sender that encodes nothing, reports software encoding, non-texture mode and no
 * stats, and logs the control calls it receives. SenderCache hands it out when a type is only
 * peeked or has no profile. Logging is a warning in release builds and an error in dev builds.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.utility.DeviceEnvUtils;
import com.netease.nrtc.utility.NrtcMiscUtils;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.video.process.FrameContext;

public class MockVideoSender extends VideoChannel2 {
	private final SenderManager.VideoType type;

	public MockVideoSender(SenderManager.VideoType type) {
		this.type = type;
	}

	private void logEvent(String name) {
		if (!DeviceEnvUtils.isDevBuild()) {
			Trace.logWarn("MockSender", this.type.videoType(), name);
		} else {
			Trace.logError("MockSender", this.type.videoType(), name);
		}
	}

	@Override
	public void flush() {
		this.logEvent("forceKeyFrame");
	}

	@Override
	public void resetCodec() {
		this.logEvent("refreshVideoCodec");
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isHardwareEncoding() {
		this.logEvent("isCurrentHardwareCodec");
		return false;
	}

	@Override
	public VideoFormat getEncodeParams(CaptureManager capturer) {
		// High (code 0) returns the current capture format unchanged without logging. Base (code
		// 2) logs and returns the scaled capture format. Any other type, such as Unknown (404),
		// logs and gets VideoFormat(0, 0, 0).
		if (this.type.videoType() == 0) {
			return capturer.getCurrentFormat();
		}
		this.logEvent("realCapability");
		if (this.type.videoType() == 2) {
			return NrtcMiscUtils.scaleResolution(capturer.getCurrentFormat());
		}
		return new VideoFormat(0, 0, 0);
	}

	@Override
	public void onQosUpdate(int qos, int freq, float quality) {
	}

	@Override
	public void onEncodeControl(int drop, int dropped) {
		this.logEvent("onVideoDropFrame");
	}

	@Override
	public int encodeFrame(CaptureManager parent, SenderRenderer preview, FrameContext ctx, VideoFrame frame,
			int captureRotation) {
		// Returns 0 without touching the frame, so dispatching a frame to a mock has no effect.
		return 0;
	}

	@Override
	public void setCropDirty(boolean clear) {
		this.logEvent("resetVideoProfile");
	}

	@Override
	public EncodeStatInfo getEncodeStats() {
		return null;
	}

	@Override
	public boolean isTextureMode() {
		return false;
	}
}
