/*
 * Runnable that switches the camera's torch on or off by rewriting its flash mode in the camera
 * parameters. It does nothing unless the capturer has a camera and readable parameters, gives up
 * with a warning when torch mode isn't listed as supported, and logs rather than throws when
 * applying the parameters fails.
 */
package com.netease.nrtc.video.camera.focus;

import android.hardware.Camera;

import com.netease.nrtc.base.Trace;

import java.util.List;

final class FlashTask implements Runnable {
    private final Camera1Capturer capturer;
    private final boolean torchOn;

    FlashTask(Camera1Capturer capturer, boolean torchOn) {
        this.capturer = capturer;
        this.torchOn = torchOn;
    }

    @Override
    public final void run() {
        Camera.Parameters parameters = Camera1Capturer.getParameters(this.capturer.camera);
        if (this.capturer.camera != null && parameters != null) {
            List<String> supportedFlashMode = parameters.getSupportedFlashModes();
            if (supportedFlashMode == null || !supportedFlashMode.contains("torch")) {
                Trace.warn("Camera1Capturer", "setFlash failed: not supported torch flash");
                return;
            }
            parameters.setFlashMode(this.torchOn ? "torch" : "off");
            try {
                this.capturer.camera.setParameters(parameters);
            } catch (Exception e) {
                Trace.warn("Camera1Capturer", "setFlash failed " + e);
            }
        }
    }
}
