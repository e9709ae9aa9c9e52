package com.netease.nrtc.voice.internal;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

@Keep
public interface AudioNativeCallback {
    /**
     * 发送音频帧回调
     */
    @Keep
    int onSendAudioFrame(long nativePlayHandle, WrappedNativeAudioFrame audioFrame);

    /**
     * 获取音频帧回调
     * @param max 音频帧容量
     */
    @Keep
    WrappedNativeAudioFrame onGetAudioFrame(long nativePlayHandle, int max);

    /**
     * 音量回调
     * @param speakerNumber 成员个数
     * @param uids 成员uid
     * @param volumeLevel 音量
     * @param merged 混合后的音量
     */
    @Keep
    void onReportSpeaker(int speakerNumber, long[] uids, int[] volumeLevel, int merged);

    /**
     * 音乐播放事件回调
     * @param eventId   状态码
     */
    @Keep
    void onAudioMixingEvent(int eventId);

    /**
     * 音乐播放进度事件回调
     */
    @Keep
    void onAudioMixingProgress(long current, long total);

    /**
     * 音效播放结果
     * @param effectId 音效ID
     * @param resultCode 状态码
     */
    @Keep
    void onAudioEffectPlayEvent(int effectId, int resultCode);

    /**
     * The mixed frame that is played, once per playout cycle
     */
    @Keep
    boolean onPlayAudioFrame(WrappedNativeAudioFrame frame);
}
