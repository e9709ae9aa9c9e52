package com.netease.nrtc.voice;

import com.netease.nrtc.base.annotation.a;

/**
 * Plain mutable holder with no logic; each public long field stays 0 until something assigns it.
 */
@a
public class JitterRTStatistics {
    @a
    public long frameListSize;
    @a
    public long frameListEffSize;
    @a
    public long prefetch;
    @a
    public long effLevel;
    @a
    public long normal;
    @a
    public long plc;
    @a
    public long cng;
    @a
    public long blank;
    @a
    public long fec;
    @a
    public long miss;
    @a
    public long bufferEmpty;
    @a
    public long buffering;
}
