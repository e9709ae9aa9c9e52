/*
 * Captures three ints at construction and passes them, in the same order, to
 * Camera1Capturer.applyParams when run, so the call happens on the executing thread.
 */
package com.netease.nrtc.video.camera;

final class ParamsApplyTask implements Runnable {

    private final Camera1Capturer capturer;

    private final int first;

    private final int second;

    private final int third;

    /**
     * The three values are stored unchanged and are fixed once the task is built.
     */
    ParamsApplyTask(Camera1Capturer camera1Capturer, int first, int second, int third) {
        this.capturer = camera1Capturer;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final void run() {
        this.capturer.applyParams(this.first, this.second, this.third);
    }
}
