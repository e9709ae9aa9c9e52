/*
 * Deferred task that disposes a list of senders already taken out of the active map, and then the
 * cache's recorder, on the thread strategy handed to disposeSenders.
 */
package com.netease.nrtc.video.channel;

import java.util.List;

final class ClearSendersTask implements Runnable {
    private final SenderManager.SenderCache cache;
    private final List list;

    ClearSendersTask(SenderManager.SenderCache cache, List list) {
        this.cache = cache;
        this.list = list;
    }

    @Override
    public void run() {
        this.cache.releaseSenders(this.list);
    }
}
