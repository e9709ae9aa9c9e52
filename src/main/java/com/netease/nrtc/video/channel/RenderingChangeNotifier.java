package com.netease.nrtc.video.channel;

/**
 * Carries the sending switch and its previous value taken under stateLock, so the notification
 * reports the change itself.
 */
final class RenderingChangeNotifier implements Runnable {

	private final VideoSenderShared owner;
	private final boolean enabled;
	private final boolean previous;

	RenderingChangeNotifier(VideoSenderShared owner, boolean enabled, boolean previous) {
		this.owner = owner;
		this.enabled = enabled;
		this.previous = previous;
	}

	@Override
	public void run() {
		owner.notifyRenderingChanged(enabled, previous);
	}
}
