/*
 * Posted by VideoReceiver.onFrameRate, it passes that value to the listener's onChannelVersion
 * with the receiver's current session id, on the worker thread, and is skipped when no listener is
 * set.
 */
package com.netease.nrtc.video.sender;

final class ChannelVersionTask implements Runnable {
    private final VideoReceiver receiver;
    private final int version;

    ChannelVersionTask(VideoReceiver receiver, int version) {
        this.receiver = receiver;
        this.version = version;
    }

    @Override
    public final void run() {
        VideoReceiver receiverInstance = receiver;
        int version = this.version;
        if (receiverInstance.listener != null) {
            receiverInstance.listener.onChannelVersion(receiverInstance.getSessionId(), version);
        }
    }
}
