package com.netease.nrtc.video.camera;

import android.hardware.Camera;

/**
 * Hands the result of an area focus back to its AreaFocusController.
 */
final class FocusCompleteCallback implements Camera.AutoFocusCallback {

    private final AreaFocusController controller;

    FocusCompleteCallback(AreaFocusController areaFocusController) {
        this.controller = areaFocusController;
    }

    public final void onAutoFocus(boolean success, Camera camera) {
        this.controller.onAutoFocusComplete(success, camera);
    }
}
