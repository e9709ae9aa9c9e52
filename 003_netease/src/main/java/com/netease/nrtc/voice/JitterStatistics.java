package com.netease.nrtc.voice;

import com.netease.nrtc.base.annotation.a;

/**
 * Every field is a long, so freezeSessionRate holds whole numbers only, never a fraction.
 */
@a
public class JitterStatistics {
    @a
    public long normalPacketCount;
    @a
    public long plcPacketCount;
    @a
    public long gapPacketCount;
    @a
    public long outdatePacketCount;
    @a
    public long freezeSessionRate;
}
