/*
 * Posted by VideoReceiver.onFirstFrame so that the listener, when set, gets onChannelReady with
 * the receiver's current session id on the worker thread.
 */
package com.netease.nrtc.video.sender;

final class ChannelReadyTask implements Runnable {
    private final VideoReceiver receiver;

    ChannelReadyTask(VideoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        VideoReceiver receiverInstance = receiver;
        if (receiverInstance.listener != null) {
            receiverInstance.listener.onChannelReady(receiverInstance.getSessionId());
        }
    }
}
