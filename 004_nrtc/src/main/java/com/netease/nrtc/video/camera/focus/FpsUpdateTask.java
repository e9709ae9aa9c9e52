package com.netease.nrtc.video.camera.focus;

final class FpsUpdateTask implements Runnable {
    private final Camera1Capturer capturer;

    FpsUpdateTask(Camera1Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public final void run() {
        // Tear the camera down and start it again with the last requested format.
        capturer.stopCapture();
        // Order matters: stop, release, then start. The start reuses the capturer's stored width,
        // height and rate.
        capturer.releaseCamera();
        capturer.startCapture(capturer.width, capturer.height, capturer.frameRate);
    }
}
