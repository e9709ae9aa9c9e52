package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.Keep;

/**
 * One of the local streams that remote users subscribe to, as the engine reports it: the stream
 * type (0 the main stream, 2 the low one) and its layer. Two entries are equal when both match,
 * so the engine can tell new subscriptions from dropped ones.
 */
@Keep
public class RemoteSubscribeLocalInfo {
    private final int type;
    private final int layer;

    @Keep
    public RemoteSubscribeLocalInfo(int type, int layer) {
        this.type = type;
        this.layer = layer;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoteSubscribeLocalInfo)) {
            return false;
        }
        RemoteSubscribeLocalInfo other = (RemoteSubscribeLocalInfo) o;
        return type == other.type && layer == other.layer;
    }

    @Override
    public int hashCode() {
        return 31 * type + layer;
    }

    @Override
    public String toString() {
        return "RemoteSubscribeLocalInfo{type=" + type + ", layer=" + layer + '}';
    }
}
