/*
 * Declares one method that takes raw audio bytes with format numbers, and three that work on
 * WrappedNativeAudioFrame objects, two of them keyed by a long id.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

/**
 * 音频帧数据的读写接口
 */
public interface AudioFrameHandler {
    void pushData(byte[] data, int track, int size, int rate, int bits, int ID);

    WrappedNativeAudioFrame pullAudioFrame(long ID, int size);

    int readAudioFrame(long ID, WrappedNativeAudioFrame frame);

    boolean playAudioFrame(WrappedNativeAudioFrame frame);
}
