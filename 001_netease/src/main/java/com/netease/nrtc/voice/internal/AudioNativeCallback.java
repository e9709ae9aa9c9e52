/*
 * Callbacks the native audio engine makes into Java: speaker energy reports, audio mixing events
 * and progress, effect playback state, and audio frames, which pass as WrappedNativeAudioFrame
 * instances whether sent, requested or played.
 */
package com.netease.nrtc.voice.internal;

import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public interface AudioNativeCallback {

    @Keep
    @CalledByNative
    void onReportSpeaker(int length, long[] uids, int[] energy, int totalEnergy);

    @Keep
    @CalledByNative
    void onAudioMixingEvent(int reason);

    @Keep
    @CalledByNative
    void onAudioMixingProgress(long period, long total);

    @Keep
    @CalledByNative
    int onSendAudioFrame(long format, WrappedNativeAudioFrame frame);

    @Keep
    @CalledByNative
    WrappedNativeAudioFrame onGetAudioFrame(long format, int requiredSlotNumber);

    @Keep
    @CalledByNative
    void onAudioEffectPlayEvent(int id, int state);

    @Keep
    @CalledByNative
    boolean onPlayAudioFrame(WrappedNativeAudioFrame frame);
}
