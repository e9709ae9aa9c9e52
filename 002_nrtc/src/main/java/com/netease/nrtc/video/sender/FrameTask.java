/*
 * Runnable that defers one VideoEncoder.processFrame call, carrying the frame timestamp in
 * nanoseconds, the persist flag and the nal string captured at construction.
 */
package com.netease.nrtc.video.sender;

final class FrameTask implements Runnable {

    private final VideoEncoder encoder;
    private final long timeStampNs;
    private final boolean persist;
    private final String nal;

    FrameTask(VideoEncoder encoder, long timeStampNs, boolean persist, String nal) {
        this.encoder = encoder;
        this.timeStampNs = timeStampNs;
        this.persist = persist;
        this.nal = nal;
    }

    @Override
    public void run() {
        encoder.processFrame(timeStampNs, persist, nal);
    }
}
