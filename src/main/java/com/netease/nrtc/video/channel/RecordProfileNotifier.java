/*
 * Runnable that carries one profile's new and previous enabled state and, when run, passes them to
 * the owner's notifyProfileChanged. previousEnabled is null when the profile had never been set.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.video.channel.SenderManager.VideoType;

final class RecordProfileNotifier implements Runnable {

	private final VideoSenderShared owner;
	private final VideoType profile;
	private final boolean enabled;
	private final Boolean previousEnabled;

	RecordProfileNotifier(VideoSenderShared owner, VideoType profile, boolean enabled, Boolean previousEnable) {
		this.owner = owner;
		this.profile = profile;
		this.enabled = enabled;
		this.previousEnabled = previousEnable;
	}

	@Override
	public void run() {
		owner.notifyProfileChanged(profile, enabled, previousEnabled);
	}
}
