/*
 * Captures three ints at construction and forwards them, in the same order, to
 * Camera1Capturer.updateParams when run, deferring the call to whichever thread executes it.
 */
package com.netease.nrtc.video.camera;

final class ParamsUpdateTask implements Runnable {

    private final Camera1Capturer capturer;

    private final int first;

    private final int second;

    private final int third;

    /**
     * The three values are stored unchanged and are fixed once the task is built.
     */
    ParamsUpdateTask(Camera1Capturer camera1Capturer, int first, int second, int third) {
        this.capturer = camera1Capturer;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final void run() {
        this.capturer.updateParams(this.first, this.second, this.third);
    }
}
