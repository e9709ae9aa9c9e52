/*
 * Defers a call to Camera1Capturer.process onto whichever thread runs this Runnable.
 */
package com.netease.nrtc.video.camera;

final class NoArgTask implements Runnable {

    private final Camera1Capturer capturer;

    NoArgTask(Camera1Capturer camera1Capturer) {
        this.capturer = camera1Capturer;
    }

    public final void run() {
        this.capturer.process();
    }
}
