/*
 * Adapts Camera.PreviewCallback to the capturer by forwarding each preview frame buffer and its
 * source camera to the capturer's onPreviewFrame.
 */
package com.netease.nrtc.video.camera.focus;

import android.hardware.Camera;

final class PreviewCallbackImpl implements Camera.PreviewCallback {
    private final Camera1Capturer capturer;

    PreviewCallbackImpl(Camera1Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public final void onPreviewFrame(byte[] frame, Camera camera) {
        this.capturer.onPreviewFrame(frame, camera);
    }
}
