/*
 * Holds three int arguments and, when run, passes them unchanged and in the same order to the
 * owner's startCaptureInternal, letting a capture start be queued and executed on whichever thread
 * runs the task.
 */
package com.netease.nrtc.video.capture.camera;

final class InvokeIntsTaskD implements Runnable {
    private final CameraCapturer owner;
    private final int firstArg;
    private final int secondArg;
    private final int thirdArg;

    InvokeIntsTaskD(CameraCapturer owner, int firstArg, int secondArg, int thirdArg) {
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    @Override
    public final void run() {
        owner.startCaptureInternal(firstArg, secondArg, thirdArg);
    }
}
