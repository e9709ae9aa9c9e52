/*
 * Drops one reference on a given SurfaceTextureBuffer when run, and serves as a cropped buffer's
 * release callback.
 */
package com.netease.nrtc.video.texture;

final class FrameReleaser implements Runnable {
    private final SurfaceTextureBuffer frame;

    FrameReleaser(SurfaceTextureBuffer frame) {
        this.frame = frame;
    }

    @Override
    public final void run() {
        this.frame.release();
    }

}
