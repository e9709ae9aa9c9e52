/*
 * Callable that setTimestamp runs on the worker through runOnWorker; it applies the timestamp to
 * the native video object, and the result becomes setTimestamp's return value.
 */
package com.netease.nrtc.video.sender;

import java.util.concurrent.Callable;

final class TimestampCallable implements Callable {
    private final VideoReceiver receiver;
    private final long timestamp;

    TimestampCallable(VideoReceiver receiver, long timestamp) {
        this.receiver = receiver;
        this.timestamp = timestamp;
    }

    @Override
    public final Object call() {
        VideoReceiver receiverInstance = receiver;
        long timestamp = this.timestamp;
        return receiverInstance.nativeVideo.setTimestamp(timestamp);
    }
}
