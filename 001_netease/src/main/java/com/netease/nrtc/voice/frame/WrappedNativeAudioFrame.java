/*
 * Pooled wrapper around an AudioFrame that native code obtains, fills or reads through the
 * annotated getters and setters, and hands back with recycle. obtain reuses a pooled instance when
 * its reference survives, otherwise allocates one, and resets the inner AudioFrame either way. The
 * pool is static, so all callers share it.
 */
package com.netease.nrtc.voice.frame;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

@Keep
public class WrappedNativeAudioFrame {

    /**
     * At most 10 idle frames are held, as soft references, so the garbage collector may reclaim
     * them under memory pressure.
     */
    private static ArrayBlockingQueue<SoftReference<WrappedNativeAudioFrame>> pool = new ArrayBlockingQueue<>(10);

    private final AudioFrame frame = new AudioFrame();

    private boolean normal;

    private long timeStamp;

    @Keep
    @CalledByNative
    public static WrappedNativeAudioFrame obtain() {
        WrappedNativeAudioFrame frame;
        // poll gives null on an empty pool, and a polled reference may already be cleared; both
        // cases fall through to a new allocation.
        final SoftReference<WrappedNativeAudioFrame> ref = pool.poll();
        if (ref != null) {
            frame = ref.get();
        } else {
            frame = null;
        }
        if (frame == null) {
            frame = new WrappedNativeAudioFrame();
        }
        // Only the inner AudioFrame is reset; timeStamp and normal keep their last values until
        // set again.
        frame.resetFrame();
        return frame;
    }

    private WrappedNativeAudioFrame() {
    }

    private void resetFrame() {
        frame.reset();
    }

    @Keep
    @CalledByNative
    public void recycle() {
        // offer returns false once 10 frames are pooled, so further recycled frames are not kept.
        pool.offer(new SoftReference<>(this));
    }

    @Keep
    @CalledByNative
    public ByteBuffer getData() {
        return frame.getData();
    }

    @Keep
    @CalledByNative
    public int getSamplesPerChannel() {
        return frame.getSamplesPerChannel();
    }

    @Keep
    @CalledByNative
    public void setSamplesPerChannel(int samplesPerChannel) {
        frame.setSamplesPerChannel(samplesPerChannel);
    }

    @Keep
    @CalledByNative
    public int getSampleRateHz() {
        return frame.getSamplesPerSec();
    }

    @Keep
    @CalledByNative
    public void setSampleRateHz(int sampleRateHz) {
        frame.setSamplesPerSec(sampleRateHz);
    }

    @Keep
    @CalledByNative
    public int getNumChannels() {
        return frame.getChannels();
    }

    @Keep
    @CalledByNative
    public void setNumChannels(int channels) {
        frame.setChannels(channels);
    }

    @Keep
    @CalledByNative
    public long getTimeStamp() {
        return timeStamp;
    }

    @Keep
    @CalledByNative
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isNormal() {
        return normal;
    }

    @Keep
    @CalledByNative
    public void setNormal(boolean normal) {
        this.normal = normal;
    }

    public AudioFrame getFrame() {
        return frame;
    }
}
