package com.netease.nrtc.video.camera;

import android.graphics.Rect;

/**
 * Holds one rect so setFocusRect can run later on the executing thread.
 */
final class RectTask implements Runnable {

    private final Camera2Capturer capturer;

    private final Rect rect;

    RectTask(Camera2Capturer camera2Capturer, Rect rect) {
        this.capturer = camera2Capturer;
        this.rect = rect;
    }

    public final void run() {
        this.capturer.setFocusRect(this.rect);
    }
}
