/*
 * Abstract contract for a video channel, with a static factory that always builds a VideoReceiver;
 * every other member is an abstract operation such as starting, stopping, pushing frames,
 * attaching a render, or changing recording, volume and bitrate settings.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.video.EncodedFrame;
import com.netease.nrtc.video.codecpolicy.FrameStatistics;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

public abstract class VideoChannel {


    /**
     * All six arguments go unchanged to the VideoReceiver constructor; nothing is checked here, so
     * a null context or a zero nativeReceiver reaches the receiver as is.
     */
    public static VideoChannel create(Context context, EglBase.Context eglContext, ObjectPool<EncodedFrame> callback, ReceiverConfig config, long nativeReceiver, int streamType) {
        return new VideoReceiver(context, eglContext, callback, config, nativeReceiver, streamType);
    }


    /**
     * Returns a boolean, so callers can learn whether the render was attached instead of assuming
     * it.
     */
    public abstract boolean attachRender(IVideoRender videoRender, boolean isMirror, int scaleMode);

    public abstract FrameStatistics getConfig();

    public abstract DecodeStatInfo getDecodeStats();

    public abstract boolean isActive();

    public abstract boolean isPaused();

    public abstract boolean isRendering();

    public abstract void pushFrame(int videoType, byte[] data, int size, boolean incomplete);

    public abstract boolean registerRecording(long handle);

    public abstract void setEnabled(boolean enabled);

    public abstract void setMaxBitrate(int bitrateKbps);

    public abstract void setMode(int mode);

    public abstract void setMuted(boolean mute);

    public abstract void setRecordingEnabled(boolean enabled);

    public abstract void setScaleMode(int scaleMode);

    public abstract void setVolume(int volume);

    public abstract void start();

    public abstract void stop();
}
