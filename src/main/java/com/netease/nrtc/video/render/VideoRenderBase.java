/*
 * Forwards every frame unchanged to onFrame and keeps one session id under sessionLock, where zero
 * means detached.
 */
package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;

/**
 * Base of an app's own renderer: each frame goes to onFrame. Like the built-in views, the first
 * nonzero session sticks until detachFromSession or release.
 */
public abstract class VideoRenderBase implements IVideoRender {
    private final Object sessionLock = new Object();
    private long sessionId;

    public abstract void onFrame(VideoFrame frame);

    @Override
    public void renderFrame(VideoFrame frame) {
        onFrame(frame);
    }

    @Override
    public boolean attachToSession(long session) {
        // Example: attach(5) returns true, then attach(7) returns false and attach(5) true again;
        // attach(0) on a detached renderer returns false and leaves it detached.
        synchronized (sessionLock) {
            if (sessionId != 0) {
                return session == sessionId;
            }
            sessionId = session;
            return sessionId != 0;
        }
    }

    @Override
    public boolean isAttachedToSession() {
        synchronized (sessionLock) {
            return sessionId != 0;
        }
    }

    @Override
    public void detachFromSession() {
        synchronized (sessionLock) {
            sessionId = 0;
        }
    }

    @Override
    public long getAttachedSession() {
        synchronized (sessionLock) {
            return sessionId;
        }
    }

    @Override
    public final boolean isExternalRender() {
        return true;
    }

    @Override
    public boolean snapshot(ISnapshooter snapshooter) {
        return false;
    }

    @Override
    public void release() {
        detachFromSession();
    }
}
