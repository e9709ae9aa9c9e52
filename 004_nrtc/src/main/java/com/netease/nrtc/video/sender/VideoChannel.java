/*
 * Abstract contract for a video channel: start and stop it, feed it typed byte data through
 * onData, tune bitrate, frame rate, level, mirroring, silence and statistics, and query its
 * active, paused and running state. Implementations supply all behavior.
 */
package com.netease.nrtc.video.sender;

import com.netease.nrtc.video.engine.VideoConfig;
import com.netease.nrtc.video.render.IVideoRender;

public abstract class VideoChannel {
    public abstract boolean attachRender(IVideoRender renderer, boolean mirror, int layer);

    public abstract VideoConfig getConfig();

    public abstract boolean isActive();

    public abstract boolean isPaused();

    public abstract boolean isRunning();

    public abstract void onData(int type, byte[] data, int size);

    public abstract void setBitrate(int bitrate);

    public abstract void setFrameRate(int frameRate);

    public abstract void setLevel(int level);

    public abstract void setMirror2(boolean mirror);

    public abstract void setSilent(boolean silent);

    public abstract void setStatsEnabled(boolean enabled);

    public abstract boolean setTimestamp(long timestamp);

    public abstract void start();

    public abstract void stop();
}
