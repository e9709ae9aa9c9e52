/*
 * Runs after an area auto-focus completes: it logs the result and focus rectangle held by the
 * owning AreaFocusManager, then returns the camera to continuous video focus when that mode is
 * supported.
 */
package com.netease.nrtc.video.camera.focus;

import android.hardware.Camera;

import com.netease.nrtc.base.Trace;

import java.util.List;

final class AreaFocusCallback implements Camera.AutoFocusCallback {
    private final AreaFocusManager owner;

    AreaFocusCallback(AreaFocusManager areaFocusManager) {
        this.owner = areaFocusManager;
    }

    public final void onAutoFocus(boolean success, Camera camera) {
        Trace.i(this.owner.tag, "Camera AreaFocus success:" + success + " Rect: " + this.owner.focusRect);
        try {
            // Cancelling ends the area focus cycle before parameters change; any failure in this
            // sequence is logged and swallowed, leaving the camera in its current focus mode.
            camera.cancelAutoFocus();
            camera.autoFocus(null);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains("continuous-video")) {
                parameters.setFocusMode("continuous-video");
                Trace.i(this.owner.tag, "set focus mode continuous-video");
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            Trace.e(this.owner.tag, "Camera AreaFocus reset FOCUS_MODE_CONTINUOUS_VIDEO failed:" + e.getMessage());
        }
    }
}
