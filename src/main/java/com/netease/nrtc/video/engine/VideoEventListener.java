/*
 * Callback contract, handed to both the sender controller and the receiver manager, through which
 * the video engine reports frames, per-session channel start, stop, status, resolution, readiness,
 * version and messages, plus engine resets, sending changes and orientation changes to its host.
 */
package com.netease.nrtc.video.engine;

import com.netease.nrtc.sdk.common.VideoFrame;

public abstract interface VideoEventListener {
    public abstract boolean onFrameAvailable(VideoFrame frame, boolean local);

    public abstract void onChannelStarted(long sessionId);

    public abstract void onChannelStopped(long sessionId);

    public abstract void onChannelStatus(long sessionId, boolean local, String status);

    public abstract void onChannelResolution(long sessionId, int width, int height, int rotation);

    public abstract void onChannelClosed(long sessionId);

    public abstract void onChannelReady(long sessionId);

    public abstract void onChannelVersion(long sessionId, int version);

    public abstract void onEngineReset();

    public abstract void onSendingChanged(boolean enabled);

    public abstract void onChannelMessage(long sessionID, int cmd, String data);

    public abstract void onOrientationChanged(int orientation);
}
