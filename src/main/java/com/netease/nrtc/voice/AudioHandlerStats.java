/*
 * Holds peak playout, sent and captured energy values filled through
 * VoiceEngineNative.fillHandlerStats. reset() sets each of them to -1.
 */
package com.netease.nrtc.voice;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class AudioHandlerStats {
    @Keep
    public int maxPlayoutEnergy;
    @Keep
    public int maxSentEnergy;
    @Keep
    public int maxCapturedEnergy;

    public void reset() {
        this.maxPlayoutEnergy = -1;
        this.maxSentEnergy = -1;
        this.maxCapturedEnergy = -1;
    }
}
