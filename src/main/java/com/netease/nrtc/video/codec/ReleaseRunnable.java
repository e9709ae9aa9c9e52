package com.netease.nrtc.video.codec;

import java.util.concurrent.CountDownLatch;

/**
 * Releases the encoder's MediaCodec on the thread that runs it; the latch is counted down when
 * the release is done.
 */
final class ReleaseRunnable implements Runnable {
    private final VideoHardwareEncoder encoder;
    private final CountDownLatch latch;

    ReleaseRunnable(final VideoHardwareEncoder encoder, final CountDownLatch latch) {
        this.encoder = encoder;
        this.latch = latch;
    }

    @Override
    public void run() {
        encoder.releaseOnReleaseThread(latch);
    }
}
