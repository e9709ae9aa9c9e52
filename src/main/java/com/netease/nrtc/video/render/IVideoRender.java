package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;

/**
 * A sink for video frames that belongs to one session (a user id) at a time. The built-in views
 * implement VideoRenderer; an app's own sink extends ExternalVideoRender.
 */
public interface IVideoRender {
    void renderFrame(VideoFrame frame);

    boolean initialize();

    boolean attachToSession(long session);

    boolean isAttachedToSession();

    void detachFromSession();

    long getAttachedSession();

    boolean isExternalRender();

    boolean snapshot(ISnapshooter snapshooter);

    void release();
}
