/*
 * Captures an encoded buffer and its frame info so that a later run, on whatever thread executes
 * the task, hands both unchanged to the output thread's deliverFrame.
 */
package com.netease.nrtc.video.codec;

import java.nio.ByteBuffer;

final class FrameDeliveryTask implements Runnable {
    private final VideoHardwareEncoder.OutputThread callback;
    private final ByteBuffer buffer;
    private final VideoHardwareEncoder.FrameInfo frameInfo;

    FrameDeliveryTask(final VideoHardwareEncoder.OutputThread callback, final ByteBuffer buffer, final VideoHardwareEncoder.FrameInfo frameInfo) {
        this.callback = callback;
        this.buffer = buffer;
        this.frameInfo = frameInfo;
    }

    @Override
    public void run() {
        callback.deliverFrame(buffer, frameInfo);
    }
}
