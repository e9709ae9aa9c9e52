package com.netease.nrtc.video.engine.jitter;

/**
 * Settings of one jitter buffer.
 */
public class JitterConfig {
    public long id;
    public boolean enabled;
    public int strategy;
    public int streamId;
    public boolean statusLogEnabled;
}
