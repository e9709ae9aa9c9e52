/*
 * Runnable that applies a requested zoom level to the capturer's camera, clamped to the range from
 * 0 to the capturer's maxZoom. The clamped value is stored in the capturer's zoom field before it
 * is written to the camera parameters, so it stays updated even if applying fails; failures while
 * applying are logged instead of thrown.
 */
package com.netease.nrtc.video.camera.focus;

import android.hardware.Camera;

import com.netease.nrtc.base.Trace;

final class ZoomTask implements Runnable {
    private final Camera1Capturer capturer;
    private final int zoom;

    ZoomTask(Camera1Capturer capturer, int zoom) {
        this.capturer = capturer;
        this.zoom = zoom;
    }

    @Override
    public final void run() {
        Camera.Parameters parameters = Camera1Capturer.getParameters(this.capturer.camera);
        if (this.capturer.camera != null && parameters != null) {
            try {
                if (parameters.isZoomSupported()) {
                    this.capturer.zoom = this.zoom;
                    // Clamp example: with maxZoom 30, a request of 45 becomes 30 and -3 becomes 0.
                    if (this.capturer.zoom > this.capturer.maxZoom) {
                        this.capturer.zoom = this.capturer.maxZoom;
                    } else if (this.capturer.zoom < 0) {
                        this.capturer.zoom = 0;
                    }
                    parameters.setZoom(this.capturer.zoom);
                    try {
                        this.capturer.camera.setParameters(parameters);
                    } catch (Exception e) {
                        Trace.warn("Camera1Capturer", "setZoom failed: " + e);
                    }
                } else {
                    Trace.warn("Camera1Capturer", "setZoom failed: not supported");
                }
            } catch (Exception e2) {
                Trace.warn("Camera1Capturer", "setZoom failed: " + e2);
                e2.printStackTrace();
            }
        }
    }
}
