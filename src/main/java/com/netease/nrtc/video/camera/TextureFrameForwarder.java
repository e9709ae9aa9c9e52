/*
 * Adapts SurfaceTextureHelper's texture-frame listener to Camera2Capturer, forwarding each frame's
 * texture id, transform matrix and timestamp unchanged.
 */
package com.netease.nrtc.video.camera;

import com.netease.nrtc.video.gl.SurfaceTextureHelper;

final class TextureFrameForwarder implements SurfaceTextureHelper.TextureFrameListener {

    private final Camera2Capturer capturer;

    TextureFrameForwarder(Camera2Capturer camera2Capturer) {
        this.capturer = camera2Capturer;
    }

    /**
     * Runs on whatever thread SurfaceTextureHelper delivers frames on, and passes the transform
     * array through as the same reference.
     */
    @Override
    public final void onTextureFrame(int textureId, float[] transform, long timestamp) {
        this.capturer.onTextureFrame(textureId, transform, timestamp);
    }
}
