/*
 * Callback interface for voice events with messages, audio frames with a boolean result, speaker
 * energy reports, route changes and AudioMixing progress state.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.common.AudioFrame;

public interface VoiceEventListener {
    void onEvent(int event, String msg);

    boolean onAudioFrame(AudioFrame audioFrame);

    void onSpeakerReport(int event, long[] chids, int[] energys, int max);

    void onRouteChanged(int route);

    void onMixingState(AudioMixing audioMixing);
}
