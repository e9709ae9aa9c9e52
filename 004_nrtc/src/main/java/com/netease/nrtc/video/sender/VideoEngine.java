/*
 * Abstract contract for a video engine that accepts a capturer through setCapturer, an EGL context
 * and renderers, and starts and stops through actionStart and actionStop. It exposes setters and
 * matching queries for enabled, muted, paused and mirrored state, plus loop, quality, render mode,
 * smoothness, layer and session settings. Three separate size queries each return a PreviewSize.
 * All behavior comes from implementations.
 */
package com.netease.nrtc.video.sender;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.engine.PreviewSize;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

public abstract class VideoEngine {
    public abstract boolean attachRender(IVideoRender renderer, boolean mirror, int layer);

    /**
     * Takes a mix flag and an index together with a width and height; their meaning is left to
     * implementations.
     */
    public abstract void configure(boolean isMix, int index, int width, int height);

    public abstract int getValue(int type);

    public abstract int getState();

    public abstract void configureFormat(int width, int height, int bitrate);

    /**
     * Unlike setEglContext, setSession_id and setTimestamp, which return booleans, this setter
     * returns an int.
     */
    public abstract int setCapturer(IVideoCapturer capturer);

    public abstract void setEnabled(boolean enabled);

    public abstract boolean setEglContext(EglBase.Context context);

    public abstract void setLayer(int layer);

    public abstract void setLoop(boolean isLoop);

    public abstract void setMirror(boolean isMirror);

    public abstract void setMute(boolean isMute);

    public abstract void setOption(int option, boolean flag);

    public abstract void setPause(boolean isPause);

    public abstract void setQuality(int quality);

    public abstract void setRenderMode(int mode);

    public abstract boolean setSession_id(long sessionId);

    public abstract void setSmooth(int currentSmooth);

    public abstract boolean setTimestamp(long timestamp);

    public abstract boolean areSizesTransposed();

    public abstract void actionStart();

    public abstract void actionStop();

    public abstract void destroy();

    public abstract void reset();

    public abstract PreviewSize getCameraSizes();

    public abstract PreviewSize getFormat();

    public abstract PreviewSize getSizes();

    public abstract boolean isDummy();

    public abstract boolean isEnabled();

    public abstract boolean isMirror();

    public abstract boolean isMuted();

    public abstract boolean isPaused();

    public abstract boolean isReady();

    public abstract boolean isStarted();

    public abstract void setSize(int width, int height);

    public abstract void setScale(int width, int height, float scale);
}
