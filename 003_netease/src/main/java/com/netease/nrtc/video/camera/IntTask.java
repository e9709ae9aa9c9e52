/*
 * Captures one int at construction so Camera1Capturer.applyValue can be called later, with that
 * value, on the thread that runs this task.
 */
package com.netease.nrtc.video.camera;

final class IntTask implements Runnable {

    private final Camera1Capturer capturer;

    private final int value;

    IntTask(Camera1Capturer camera1Capturer, int value) {
        this.capturer = camera1Capturer;
        this.value = value;
    }

    public final void run() {
        this.capturer.applyValue(this.value);
    }
}
