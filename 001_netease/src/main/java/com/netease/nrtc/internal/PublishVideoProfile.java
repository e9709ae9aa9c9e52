/*
 * Describes one published video stream: its type, width, height and frame rate are set once in the
 * constructor and afterwards only read through getters marked @Keep and @CalledByNative. No method
 * changes them after construction.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public class PublishVideoProfile {
    private int type;
    private int width;
    private int height;
    private int frameRate;

    /**
     * All four arguments are ints in the order type, width, height, frameRate, so swapping width
     * and height still compiles.
     */
    public PublishVideoProfile(int type, int width, int height, int frameRate) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @Keep
    @CalledByNative
    public int getType() {
        return type;
    }

    @Keep
    @CalledByNative
    public int getWidth() {
        return width;
    }

    @Keep
    @CalledByNative
    public int getHeight() {
        return height;
    }

    @Keep
    @CalledByNative
    public int getFrameRate() {
        return frameRate;
    }
}
