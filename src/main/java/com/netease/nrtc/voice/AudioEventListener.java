package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.audio.AudioFrame;

/**
 * Audio events that VoiceEngine and AudioEffectLoader hand to the engine.
 */
public interface AudioEventListener {
    /**
     * 1 opening, 2 init error, 3 start error, 4 closed, 5 opened.
     */
    void onAudioDeviceEvent(int event, String desc);

    /**
     * Returning false drops the captured frame.
     */
    boolean onAudioFrameFilter(AudioFrame audioFrame);

    void onReportSpeaker(int count, long[] uids, int[] volumes, int totalVolume);

    void onAudioMixingEvent(int event);

    void onAudioMixingProgressUpdated(AudioMixing audioMixing);

    /**
     * Preload result: 3201 done, 3202 too many effects, 3203 too long, 3204 failed.
     */
    void onAudioEffectPreload(int effectId, int result);

    void onAudioEffectPlayEvent(int effectId, int event);
}
