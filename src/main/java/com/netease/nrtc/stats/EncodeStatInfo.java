/*
 * Keeps encoder-side figures in pooled, resettable instances: frame rate, skipped-frame rate,
 * bitrate, gop, forced key frames, usage, delay, width and height, key frame count and encoder
 * type. obtain() hands out a zeroed instance, taken from a two-slot queue of soft references or
 * built new, and recycle() puts it back. Both lock on the EncodeStatInfo class object. Every field
 * has a getter, so an instance can be read back in full.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 编码侧统计信息
 */
@Keep
public class EncodeStatInfo {
    // Pool for reusing instances of this class
    private static final Queue<SoftReference<EncodeStatInfo>> pool =
            new ArrayDeque<SoftReference<EncodeStatInfo>>(2);

    /**
     *
     * @return a reset instance, taken from the pool when one is available
     */
    @Keep
    public static EncodeStatInfo obtain() {
        // The class-object lock is shared with any other code that synchronizes on
        // EncodeStatInfo.class, and pool is never touched outside it.
        synchronized (EncodeStatInfo.class) {
            EncodeStatInfo info = null;
            // Polling directly is fine because a null result leads to a new instance, just like a
            // cleared reference.
            SoftReference<EncodeStatInfo> reference = pool.poll();
            if (reference != null) {
                info = reference.get();
            }
            if (info == null) {
                info = new EncodeStatInfo();
            }
            // Zeroes all fields so no encoder figures carry over from a previous user.
            info.reset();
            return info;
        }
    }

    private EncodeStatInfo() {}

    private int encodeFrameRate;
    public int getEncodeFrameRate() {
        return encodeFrameRate;
    }
    @Keep
    public void setEncodeFrameRate(int frameRate) {
        this.encodeFrameRate = frameRate;
    }

    private int skipFrameRate;
    public int getSkipFrameRate() {
        return skipFrameRate;
    }
    @Keep
    public void setSkipFrameRate(int skipFrameRate) {
        this.skipFrameRate = skipFrameRate;
    }

    private int encodeBitrate;
    public int getEncodeBitrate() {
        return encodeBitrate;
    }
    public void setEncodeBitrate(int bitrate) {
        this.encodeBitrate = bitrate;
    }

    private int encodeForceIFrame;
    public int getEncodeForceIFrame() {
        return encodeForceIFrame;
    }
    @Keep
    public void setEncodeForceIFrame(int forceIFrame) {
        this.encodeForceIFrame = forceIFrame;
    }

    private int encodeGop;
    public int getEncodeGop() {
        return encodeGop;
    }
    @Keep
    public void setEncodeGop(int gop) {
        this.encodeGop = gop;
    }

    private int encodeUsage;
    public int getEncodeUsage() {
        return encodeUsage;
    }
    @Keep
    public void setEncodeUsage(int usage) {
        this.encodeUsage = usage;
    }

    private int encodeDelay;
    public int getEncodeDelay() {
        return encodeDelay;
    }
    public void setEncodeDelay(int encodeDelay) {
        this.encodeDelay = encodeDelay;
    }

    /**
     * Stores at most two references; further instances recycled before the next obtain() are not
     * kept. Example: with the pool at two, recycle() returns at once and this instance is left to
     * the collector.
     */
    @Keep
    public void recycle() {
        synchronized (EncodeStatInfo.class) {
            if (pool.size() >= 2) {
                return;
            }
            pool.add(new SoftReference<EncodeStatInfo>(this));
        }
    }

   /**
    * Covers eleven fields, including the size, key frame count and encoder type fields declared
    * below it. A newly added field must be cleared here too, or pooled instances will carry its
    * old value.
    */
   private void reset() {
       encodeFrameRate = 0;
       skipFrameRate = 0;
       encodeBitrate = 0;
       encodeGop = 0;
       encodeForceIFrame = 0;
       encodeUsage = 0;
       encodeDelay = 0;
       encodeWidth = 0;
       encodeHeight = 0;
       keyFrameCount = 0;
       encoderType = 0;
   }

    /**
     * encodeWidth and encodeHeight are independent ints; nothing ties them to each other or checks
     * them for zero or negative values.
     */
    private int encodeWidth;

    public int getEncodeWidth() {
        return encodeWidth;
    }

    @Keep
    public void setEncodeWidth(int encodeWidth) {
        this.encodeWidth = encodeWidth;
    }

    private int encodeHeight;

    public int getEncodeHeight() {
        return encodeHeight;
    }

    @Keep
    public void setEncodeHeight(int encodeHeight) {
        this.encodeHeight = encodeHeight;
    }

    private int keyFrameCount;

    public int getKeyFrameCount() {
        return keyFrameCount;
    }

    @Keep
    public void setKeyFrameCount(int keyFrameCount) {
        this.keyFrameCount = keyFrameCount;
    }

    private int encoderType;

    public int getEncoderType() {
        return encoderType;
    }

    @Keep
    public void setEncoderType(int encoderType) {
        this.encoderType = encoderType;
    }
}
