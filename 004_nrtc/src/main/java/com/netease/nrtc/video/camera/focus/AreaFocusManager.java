/*
 * Holds the state for tap-to-focus: the focus rectangle, camera, context and log tag, which
 * AreaFocusCallback reads back through its owner reference.
 */
package com.netease.nrtc.video.camera.focus;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import com.netease.nrtc.video.camera.BaseCameraCapturer;

public final class AreaFocusManager {
    Rect focusRect;
    Context context;
    BaseCameraCapturer.Observer focusListener;
    Camera camera;
    Camera.AutoFocusCallback autoFocusCallback;
    String tag = "AreaFocus";

    AreaFocusManager(Context context) {
        this.context = context;
        // Passing this lets the callback read focusRect and tag later.
        this.autoFocusCallback = new AreaFocusCallback(this);
    }

    // Clamps to the camera area coordinate range [-1000, 1000].
    static int clampCoordinate(int coordinate) {
        if (coordinate > 1000) {
            coordinate = 1000;
        } else if (coordinate < -1000) {
            coordinate = -1000;
        }
        return coordinate;
    }
}
