/*
 * Holds a profile type, a frame width and height, and a frame rate. All four are set once by the
 * constructor and exposed only through getters.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class PublishVideoProfile {
    private int type;
    private int width;
    private int height;
    private int frameRate;

    /**
     * The constructor stores values as given without validation, so zero or negative sizes and
     * rates pass through unchanged.
     */
    public PublishVideoProfile(int type, int width, int height, int frameRate) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @Keep
    public int getType() {
        return type;
    }

    @Keep
    public int getWidth() {
        return width;
    }

    @Keep
    public int getHeight() {
        return height;
    }

    @Keep
    public int getFrameRate() {
        return frameRate;
    }
}
