/*
 * Per-channel jitter-buffer counters filled through VoiceEngineNative.fillJitterStats for a chid.
 * Unlike the -1 sentinels used elsewhere, reset() zeroes every counter.
 */
package com.netease.nrtc.voice;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class AudioJitterStats {
    @Keep
    public long normalPacketCount;
    @Keep
    public long gapPacketCount;
    @Keep
    public long plcPacketCount;
    @Keep
    public long outdatePacketCount;
    @Keep
    public long freezeSessionRate;

    public void reset() {
        this.normalPacketCount = 0;
        this.gapPacketCount = 0;
        this.plcPacketCount = 0;
        this.outdatePacketCount = 0;
        this.freezeSessionRate = 0;
    }
}
