/*
 * Pools reusable wrappers around an AudioFrame that carry PCM data, format and a timestamp. obtain
 * takes a pooled frame or creates one, then resets the AudioFrame; recycle puts the frame back. A
 * caller must stop using a frame after recycle, since the next obtain may hand it out again.
 */
package com.netease.nrtc.voice.frame;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.sdk.audio.AudioFrame;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

@Keep
public class WrappedNativeAudioFrame {
    /**
     * Holds at most 10 soft references, which the garbage collector may clear under memory
     * pressure, so pooled frames can still be reclaimed.
     */
    private static ArrayBlockingQueue<SoftReference<WrappedNativeAudioFrame>> framePool = new ArrayBlockingQueue<>(10);
    private final AudioFrame audioFrame = new AudioFrame();
    private long timeStamp;

    @Keep
    public static WrappedNativeAudioFrame obtain() {
        SoftReference<WrappedNativeAudioFrame> reference = framePool.poll();
        WrappedNativeAudioFrame frame = null;
        if (reference != null)
            frame = reference.get();
        // A cleared reference and an empty pool both lead to a fresh frame.
        if (frame == null)
            frame = new WrappedNativeAudioFrame();
        frame.resetFields();
        return frame;
    }

    /**
     * Private, so frames come only from obtain.
     */
    private WrappedNativeAudioFrame() {
    }

    private void resetFields() {
        audioFrame.reset();
    }

    @Keep
    public void recycle() {
        // offer returns false when the pool already holds 10, and the frame is then left to the
        // garbage collector.
        framePool.offer(new SoftReference<WrappedNativeAudioFrame>(this));
    }

    @Keep
    public ByteBuffer getData() {
        return audioFrame.getData();
    }

    @Keep
    public int getSamplesPerChannel() {
        return audioFrame.getSamplesPerChannel();
    }

    @Keep
    public void setSamplesPerChannel(int samplesPerChannel) {
        audioFrame.setSamplesPerChannel(samplesPerChannel);
    }

    @Keep
    public int getSampleRateHz() {
        return audioFrame.getSamplesPerSec();
    }

    @Keep
    public void setSampleRateHz(int sampleRateHz) {
        audioFrame.setSamplesPerSec(sampleRateHz);
    }

    @Keep
    public int getNumChannels() {
        return audioFrame.getChannels();
    }

    @Keep
    public void setNumChannels(int numChannels) {
        audioFrame.setChannels(numChannels);
    }

    @Keep
    public long getTimeStamp() {
        return timeStamp;
    }

    @Keep
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
