/*
 * Defers Camera2Capturer.onSwitchDone to whichever thread runs this Runnable.
 */
package com.netease.nrtc.video.camera;

final class PrepareTask implements Runnable {

    private final Camera2Capturer capturer;

    PrepareTask(Camera2Capturer camera2Capturer) {
        this.capturer = camera2Capturer;
    }

    public final void run() {
        this.capturer.onSwitchDone();
    }
}
