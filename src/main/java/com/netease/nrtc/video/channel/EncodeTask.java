/*
 * Runnable posted to the send thread for each submitted frame; it only forwards its tag, filter,
 * renderer and int argument to the owner's encodePendingFrame, which encodes whatever frame is
 * pending when it runs.
 */
package com.netease.nrtc.video.channel;

final class EncodeTask implements Runnable {

    private final VideoSendChannel owner;

    private final String tag;

    private final CaptureManager encoder;

    private final SenderRenderer sink;

    private final int index;

    EncodeTask(VideoSendChannel owner, String tag, CaptureManager encoder, SenderRenderer sink, int index) {
        this.owner = owner;
        this.tag = tag;
        this.encoder = encoder;
        this.sink = sink;
        this.index = index;
    }

    @Override
    public void run() {
        owner.encodePendingFrame(tag, encoder, sink, index);
    }
}
