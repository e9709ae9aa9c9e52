/*
 * Tracks one uid's subscription so that a video receive stream is reported once more after it is
 * unsubscribed. Unsubscribing moves SUBSCRIBED to PENDING_UN_SUBSCRIBED, and nextReportPoint then
 * moves that to UN_SUBSCRIBED.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 根据订阅状态判断视频接收流是否需要上报。
 */
public class VideoRxSubscribeModel {
    private static final int SUBSCRIBED = 1;         // 已被订阅
    private static final int PENDING_UN_SUBSCRIBED = 2;         // 没有被订阅，但是下一次上报要额外报它
    private static final int UN_SUBSCRIBED = 3;         // 没有被订阅
    private AtomicInteger status = new AtomicInteger(UN_SUBSCRIBED);
    private long uid;

    public VideoRxSubscribeModel(long uid) {
        this.uid = uid;
    }

    public void updateStatus(boolean subscribe) {
        if (subscribe) {
            status.set(SUBSCRIBED);
        } else {
            // Unsubscribing a stream that was never subscribed does nothing, so it never enters
            // the pending state.
            status.compareAndSet(SUBSCRIBED, PENDING_UN_SUBSCRIBED);
        }
    }

    public void nextReportPoint() {
        status.compareAndSet(PENDING_UN_SUBSCRIBED, UN_SUBSCRIBED);
    }

    /**
     * 需要被上报
     */
    public boolean needReport() {
        return status.get() != UN_SUBSCRIBED;
    }
}
