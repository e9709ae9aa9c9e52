/*
 * Release callback that frees the native block behind an allocated JavaI420Buffer through
 * JavaI420Buffer.freeByteBuffer.
 */
package com.netease.nrtc.video.frame;

import java.nio.ByteBuffer;

final class NativeBufferReleaser implements Runnable {
    private final ByteBuffer buffer;

    NativeBufferReleaser(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void run() {
        JavaI420Buffer.freeByteBuffer(buffer);
    }
}
