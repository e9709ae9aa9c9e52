/*
 * Adapts SurfaceTextureHelper's texture callback to the capturer, forwarding each OES texture id
 * and its transform matrix to the capturer's onTextureFrame.
 */
package com.netease.nrtc.video.camera.focus;

import com.netease.nrtc.video.gl.SurfaceTextureHelper;

final class TextureFrameListener implements SurfaceTextureHelper.TextureListener {
    private final Camera1Capturer capturer;

    TextureFrameListener(Camera1Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public final void onTextureFrame(int oesTextureId, float[] transformMatrix) {
        this.capturer.onTextureFrame(oesTextureId, transformMatrix);
    }
}
