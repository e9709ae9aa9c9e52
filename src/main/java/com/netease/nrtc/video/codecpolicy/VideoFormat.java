/*
 * Holds a width, height and frame rate in final fields; ResolutionTable.get returns one with 15
 * fps.
 */
package com.netease.nrtc.video.codecpolicy;

/**
 * A video size and frame rate.
 */
public class VideoFormat {
    public final int width;
    public final int height;
    public final int frameRate;

    public VideoFormat(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
