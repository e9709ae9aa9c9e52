/*
 * Runs the native sender's query for one timestamp and returns the int result boxed, so a caller
 * can collect it as the Callable's result.
 */
package com.netease.nrtc.video.sender;

import java.util.concurrent.Callable;

final class SenderCallTask implements Callable<Integer> {
    private final VideoSender sender;
    private final long timestamp;

    SenderCallTask(VideoSender videoSender, long timestamp) {
        this.sender = videoSender;
        this.timestamp = timestamp;
    }

    @Override // java.util.concurrent.Callable
    public final Integer call() {
        return Integer.valueOf(this.sender.nativeSender.query(this.timestamp));
    }
}
