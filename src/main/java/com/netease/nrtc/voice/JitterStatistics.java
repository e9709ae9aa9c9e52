/*
 * Carries five public long values with no behaviour; each starts at zero until a caller assigns
 * it.
 */
package com.netease.nrtc.voice;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class JitterStatistics {
    @Keep
    public long normalPacketCount;
    @Keep
    public long plcPacketCount;
    @Keep
    public long gapPacketCount;
    @Keep
    public long outdatePacketCount;
    @Keep
    public long freezeSessionRate;
}
