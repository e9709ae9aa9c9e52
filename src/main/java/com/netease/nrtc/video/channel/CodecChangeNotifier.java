/*
 * Runnable that, when run, hands the codec info captured at construction to the owner's
 * notifyCodecChanged.
 */
package com.netease.nrtc.video.channel;

final class CodecChangeNotifier implements Runnable {

	private final VideoSenderShared owner;
	private final VideoSenderShared.CodecInfo codecInfo;

	CodecChangeNotifier(VideoSenderShared owner, VideoSenderShared.CodecInfo codecInfo) {
		this.owner = owner;
		this.codecInfo = codecInfo;
	}

	@Override
	public void run() {
		owner.notifyCodecChanged(codecInfo);
	}
}
