/*
 * Carries a resolution event from VideoReceiver.onResolution to the worker thread. There it
 * reports the width, height and rotation to the listener, together with the receiver's current
 * session id. Nothing happens when no listener is set.
 */
package com.netease.nrtc.video.sender;

final class ChannelResolutionTask implements Runnable {
    private final VideoReceiver receiver;
    private final int width;
    private final int height;
    private final int rotation;

    ChannelResolutionTask(VideoReceiver receiver, int width, int height, int rotation) {
        this.receiver = receiver;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    @Override
    public final void run() {
        VideoReceiver receiverInstance = receiver;
        int width = this.width;
        int height = this.height;
        int rotation = this.rotation;
        if (receiverInstance.listener != null) {
            receiverInstance.listener.onChannelResolution(receiverInstance.getSessionId(), width, height, rotation);
        }
    }
}
