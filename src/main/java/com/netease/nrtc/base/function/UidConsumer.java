package com.netease.nrtc.base.function;

/**
 * A task run once for each user id of a channel.
 */
public interface UidConsumer {
    void accept(long uid);
}
