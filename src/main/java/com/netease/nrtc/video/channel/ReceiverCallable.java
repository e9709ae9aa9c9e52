/*
 * Callable run on the receiver's worker thread. It passes the stored session id to
 * VideoReceiver.nativeSetValue and returns that as its value.
 */
package com.netease.nrtc.video.channel;

import java.util.concurrent.Callable;

final class ReceiverCallable implements Callable {
    private final VideoReceiver receiver;
    private final long sessionId;

    ReceiverCallable(VideoReceiver receiver, long sessionId) {
        this.receiver = receiver;
        this.sessionId = sessionId;
    }

    @Override
    public Object call() throws Exception {
        return receiver.nativeSetValue(sessionId);
    }
}
