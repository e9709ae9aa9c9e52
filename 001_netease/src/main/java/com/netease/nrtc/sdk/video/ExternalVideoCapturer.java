/*
 * Makes starting, stopping, reformatting and disposing capture abstract again, so an external
 * capturer must implement each one; stopCapture may throw InterruptedException.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.b.b;

public abstract class ExternalVideoCapturer extends b {

    @Override
    public abstract void startCapture(int width, int height, int framerate);

    @Override
    public abstract void stopCapture() throws InterruptedException;

    @Override
    public abstract void changeCaptureFormat(int width, int height, int framerate);

    @Override
    public abstract void dispose();

}
