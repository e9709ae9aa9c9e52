/*
 * Holds two interval values filled by VoiceEngineNative.fillAudioStats. reset() sets both to zero.
 */
package com.netease.nrtc.voice;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class AudioStats {
    @Keep
    public int collectInterval;
    @Keep
    public int playbackInterval;

    public void reset() {
        this.collectInterval = 0;
        this.playbackInterval = 0;
    }
}
