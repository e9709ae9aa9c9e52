/*
 * Delivers a channel status event from VideoReceiver.onChannelStatus to the listener on the worker
 * thread. Unlike the other event tasks, it passes on the session id it was given rather than
 * reading the receiver's current one.
 */
package com.netease.nrtc.video.sender;

final class ChannelStatusTask implements Runnable {
    private final VideoReceiver receiver;
    private final long sessionId;
    private final boolean status;
    private final String message;

    ChannelStatusTask(VideoReceiver receiver, long sessionId, boolean status, String message) {
        this.receiver = receiver;
        this.sessionId = sessionId;
        this.status = status;
        this.message = message;
    }

    @Override
    public final void run() {
        VideoReceiver receiverInstance = receiver;
        long sessionId = this.sessionId;
        boolean closed = this.status;
        String info = this.message;
        if (receiverInstance.listener != null) {
            receiverInstance.listener.onChannelStatus(sessionId, closed, info);
        }
    }
}
