/*
 * Runs first on a newly started worker thread, posted to the front of its queue by onData. It
 * binds the thread checker to this thread, gives the native object the session id and an event
 * handler that reports back to the receiver, and attaches a native wrapper for any stored
 * renderer. It then applies the last timestamp that was set before the worker existed.
 */
package com.netease.nrtc.video.sender;

import com.netease.nrtc.video.ReceiverEvents;
import com.netease.nrtc.video.render.NativeVideoRenderer;

final class WorkerInitTask implements Runnable {
    private final VideoReceiver receiver;

    WorkerInitTask(VideoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        VideoReceiver receiverInstance = receiver;
        receiverInstance.threadChecker.thread = Thread.currentThread();
        receiverInstance.nativeVideo.setSessionId(receiver.getSessionId());

        receiverInstance.nativeVideo.setEventHandler(new ReceiverEvents(receiver.appContext, receiver.getSessionId(), receiver));
        synchronized (receiver.rendererLock) {
            if (receiver.renderer != null) {
                receiverInstance.nativeRenderer = new NativeVideoRenderer(receiver.renderer);
                receiverInstance.nativeVideo.setRenderer(receiver.nativeRenderer.handle);
            } else {
                receiverInstance.nativeVideo.setRenderer(0L);
                // With no renderer, any leftover native wrapper is released.
                if (receiver.nativeRenderer != null) {
                    receiverInstance.nativeRenderer.release();
                    receiver.nativeRenderer = null;
                }
            }
        }

        synchronized (receiver.timestampLock) {
            receiver.nativeVideo.setTimestamp(receiver.timestamp);
        }
    }
}
