package com.netease.nrtc.sdk.audio;

/**
 * 远端音频回调: 收到指定远端用户的音频帧
 */
public interface IRemoteAudioCallBack {
    /**
     * @param uid   远端用户ID
     * @param frame 音频帧, 回调返回后会被复用
     */
    void onRemoteAudio(long uid, AudioFrame frame);
}
