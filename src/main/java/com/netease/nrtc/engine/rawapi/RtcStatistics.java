package com.netease.nrtc.engine.rawapi;

/**
 * What every per-user statistics record carries: the user, when the user joined (elapsed
 * realtime, ms) and how long the session has lasted (ms). Records are copied with clone().
 */
public class RtcStatistics implements Cloneable {
    public long uid;
    public long joinedTimestamp;
    public long sessionDuration;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
