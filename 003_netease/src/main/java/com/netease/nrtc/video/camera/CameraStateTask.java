/*
 * Defers a StateCallback's onStateChanged notification so it runs on whichever thread executes
 * this Runnable, such as a handler thread it is posted to.
 */
package com.netease.nrtc.video.camera;

final class CameraStateTask implements Runnable {

    private final StateCallback callback;

    CameraStateTask(StateCallback stateCallback) {
        this.callback = stateCallback;
    }

    public final void run() {
        this.callback.onStateChanged();
    }
}
