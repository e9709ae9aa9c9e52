package com.netease.nrtc.video.channel;

/**
 * Carries the new and the old level of this change rather than reading the current one when it
 * runs.
 */
final class LevelChangeNotifier implements Runnable {

	private final VideoSenderShared owner;
	private final int level;
	private final int previous;

	LevelChangeNotifier(VideoSenderShared owner, int level, int previous) {
		this.owner = owner;
		this.level = level;
		this.previous = previous;
	}

	@Override
	public void run() {
		owner.notifyLevelChanged(level, previous);
	}
}
