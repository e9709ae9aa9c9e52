/*
 * Callable that returns VideoSender.getNativeStats for the nanosecond timestamp captured at
 * construction; being a raw Callable, its result is typed Object.
 */
package com.netease.nrtc.video.sender;

import java.util.concurrent.Callable;

final class LongCallable implements Callable {

    private final VideoSender sender;
    private final long timeStampNs;

    LongCallable(VideoSender sender, long timeStampNs) {
        this.sender = sender;
        this.timeStampNs = timeStampNs;
    }

    @Override
    public Object call() {
        return sender.getNativeStats(timeStampNs);
    }
}
