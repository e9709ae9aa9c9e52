package com.netease.nrtc.engine.impl;

/**
 * The video streams that a remote user publishes and the one type the local user has subscribed
 * from it; -1 means none subscribed.
 */
final class RemoteSubscription {
    private final long uid;
    private int[] publishTypes;
    private int subscribeType = -1;

    RemoteSubscription(long uid) {
        this.uid = uid;
    }

    long getUid() {
        return uid;
    }

    int[] getPublishTypes() {
        return publishTypes;
    }

    void setPublishTypes(int[] publishTypes) {
        this.publishTypes = publishTypes;
    }

    int getSubscribeType() {
        return subscribeType;
    }

    void setSubscribeType(int subscribeType) {
        this.subscribeType = subscribeType;
    }

    boolean isSubscribed() {
        return subscribeType != -1;
    }
}
