/*
 * Runnable that calls the owner's switchCameraInternal when run, so a camera switch can be queued
 * for another thread.
 */
package com.netease.nrtc.video.capture.camera;

final class InvokeNoArgTask implements Runnable {
    private final CameraCapturer owner;

    InvokeNoArgTask(CameraCapturer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.switchCameraInternal();
    }
}
