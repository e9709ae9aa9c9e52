/*
 * Runnable that keeps a width, height and frame rate set at construction and hands them to the
 * capturer's startPreview when some thread executes it.
 */
package com.netease.nrtc.video.camera.focus;

final class StartPreviewTask implements Runnable {
    private final Camera1Capturer capturer;
    private final int width;
    private final int height;
    private final int frameRate;

    StartPreviewTask(Camera1Capturer capturer, int w, int h, int f) {
        this.capturer = capturer;
        this.width = w;
        this.height = h;
        this.frameRate = f;
    }

    @Override
    public final void run() {
        capturer.startPreview(width, height, frameRate);
    }
}
