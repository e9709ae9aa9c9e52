/*
 * Runnable that invokes VideoEncoder.runNoArgTask on the captured encoder when run.
 */
package com.netease.nrtc.video.sender;

final class NoArgTask implements Runnable {

    private final VideoEncoder encoder;

    NoArgTask(VideoEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void run() {
        encoder.runNoArgTask();
    }
}
