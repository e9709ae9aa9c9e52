/*
 * Runnable that calls the capturer's release method on whichever thread executes it.
 */
package com.netease.nrtc.video.camera.focus;

final class ReleaseTask implements Runnable {
    private final Camera1Capturer capturer;

    ReleaseTask(Camera1Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public final void run() {
        this.capturer.release();
    }
}
