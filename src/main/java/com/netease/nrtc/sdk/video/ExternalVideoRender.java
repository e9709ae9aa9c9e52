/*
 * Base for renderers supplied by the app: subclasses implement initialize and onFrame, snapshot
 * always returns false, and release defers to the base class.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.render.VideoRenderBase;

public abstract class ExternalVideoRender extends VideoRenderBase {

    @Override
    public abstract boolean initialize();

    @Override
    public abstract void onFrame(VideoFrame frame);

    @Override
    public boolean snapshot(ISnapshooter snapshooter) {
        return false;
    }

    @Override
    public void release() {
        super.release();
    }
}
