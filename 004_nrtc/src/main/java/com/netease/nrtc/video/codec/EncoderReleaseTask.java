/*
 * Stops and releases a hardware encoder's MediaCodec as a Runnable, then counts down a latch so
 * that a waiting thread knows the release has finished.
 */
package com.netease.nrtc.video.codec;

import com.netease.nrtc.base.Trace;

import java.util.concurrent.CountDownLatch;

final class EncoderReleaseTask implements Runnable {
    private final VideoHardwareEncoder encoder;
    private final CountDownLatch doneLatch;

    EncoderReleaseTask(VideoHardwareEncoder encoder, CountDownLatch doneLatch) {
        this.encoder = encoder;
        this.doneLatch = doneLatch;
    }

    @Override
    public final void run() {
        VideoHardwareEncoder encoder = this.encoder;
        CountDownLatch doneLatch = this.doneLatch;

        Trace.info("VideoHardwareEncoder", "Releasing MediaCodec on release thread");
        // A failed stop is only logged, so release is still attempted afterwards.
        try {
            encoder.mediaCodec.stop();
        } catch (Exception e) {
            Trace.error("VideoHardwareEncoder", "Media encoder stop failed" + e);
        }

        try {
            encoder.mediaCodec.release();
        } catch (Exception e) {
            Trace.error("VideoHardwareEncoder", "Media encoder release failed" + e);
            // Only a release failure is stored on the encoder, for code that checks it after the
            // latch opens.
            encoder.releaseException = e;
        }

        encoder.codecReference = null;
        Trace.info("VideoHardwareEncoder", "Release on release thread done");
        // Counted down last, after the reference is cleared, so a waiter that wakes sees the codec
        // reference already null.
        doneLatch.countDown();
    }

}
