/*
 * Runnable that calls VideoEncoder.reconfigure with the width, height and maxTransmitBitrateMbps
 * captured at construction, passing the three values in that order.
 */
package com.netease.nrtc.video.sender;

final class TripleArgTask implements Runnable {

    private final VideoEncoder encoder;
    private final int width;
    private final int height;
    private final int maxTransmitBitrateMbps;

    TripleArgTask(VideoEncoder encoder, int width, int height, int maxTransmitBitrateMbps) {
        this.encoder = encoder;
        this.width = width;
        this.height = height;
        this.maxTransmitBitrateMbps = maxTransmitBitrateMbps;
    }

    @Override
    public void run() {
        encoder.reconfigure(width, height, maxTransmitBitrateMbps);
    }
}
