/*
 * Holds a SurfaceTexture and, when run, hands it to the owner's startPreviewInternal, so starting
 * the preview on that texture can be scheduled on whichever thread runs the task.
 */
package com.netease.nrtc.video.capture.camera;

import android.graphics.SurfaceTexture;

final class SurfaceTextureTask implements Runnable {
    private final CameraCapturer owner;
    private final SurfaceTexture texture;

    SurfaceTextureTask(CameraCapturer owner, SurfaceTexture texture) {
        this.owner = owner;
        this.texture = texture;
    }

    @Override
    public final void run() {
        owner.startPreviewInternal(texture);
    }
}
