/*
 * Runnable holding a width, height and frame rate fixed at construction and passing them to the
 * capturer's restartPreview on whichever thread runs it.
 */
package com.netease.nrtc.video.camera.focus;

final class RestartTask implements Runnable {
    private final Camera1Capturer capturer;
    private final int width;
    private final int height;
    private final int frameRate;

    RestartTask(Camera1Capturer capturer, int w, int h, int f) {
        this.capturer = capturer;
        this.width = w;
        this.height = h;
        this.frameRate = f;
    }

    @Override
    public final void run() {
        this.capturer.restartPreview(width, height, frameRate);
    }
}
