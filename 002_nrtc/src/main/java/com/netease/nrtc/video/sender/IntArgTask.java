/*
 * Runnable that calls VideoEncoder.handleIntArg, when run, with the single integer captured at
 * construction.
 */
package com.netease.nrtc.video.sender;

final class IntArgTask implements Runnable {

    private final VideoEncoder encoder;
    private final int integer;

    IntArgTask(VideoEncoder encoder, int integer) {
        this.encoder = encoder;
        this.integer = integer;
    }

    @Override
    public void run() {
        encoder.handleIntArg(integer);
    }
}
