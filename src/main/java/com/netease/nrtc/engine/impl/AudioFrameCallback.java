package com.netease.nrtc.engine.impl;

import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

/**
 * 音频帧回调接口
 */
public interface AudioFrameCallback {
    /**
     * 获取音频帧
     *
     * @param audioFrame     原生音频帧
     * @param audioFrameType 音频帧类型
     * @return 包装后的音频帧
     */
    WrappedNativeAudioFrame getAudioFrame(long audioFrame, int audioFrameType);

    /**
     * 填充音频帧
     *
     * @param nativeAudioFrame        原生音频帧
     * @param wrappedNativeAudioFrame 包装后的音频帧
     * @return 结果码
     */
    int fillAudioFrame(long nativeAudioFrame, WrappedNativeAudioFrame wrappedNativeAudioFrame);

    /**
     * 回调 PCM 数据
     *
     * @param audioData        音频数据
     * @param bitsPerSample    位深度
     * @param sampleRate       采样率
     * @param channels         通道数
     * @param numberOfFrames   帧数
     * @param audioFrameFormat 音频帧格式
     */
    void onPcmData(byte[] audioData, int bitsPerSample, int sampleRate, int channels, int numberOfFrames, int audioFrameFormat);
}
