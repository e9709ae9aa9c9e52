package com.netease.nrtc.sdk.audio;

/**
 * 播放音频回调: 收到即将播放的混音音频帧
 */
public interface IPlayAudioCallBack {
    /**
     * @param frame 混音后的音频帧, 回调返回后会被复用
     */
    void onPlayAudio(AudioFrame frame);
}
