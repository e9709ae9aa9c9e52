/*
 * Posted by VideoReceiver.isRunning to reset the native decoder on the worker thread.
 */
package com.netease.nrtc.video.sender;

final class ResetDecoderTask implements Runnable {
    private final VideoReceiver receiver;

    ResetDecoderTask(VideoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        receiver.nativeVideo.resetDecoder();
    }
}
