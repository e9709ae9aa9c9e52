package com.netease.nrtc.video.codecpolicy;

/**
 * The video level of a size, by VideoCodecPolicy's table.
 */
public final class ResolutionUtils {
    private ResolutionUtils() {
    }

    public static int toLevel(int width, int height) {
        return VideoCodecPolicy.levelForSize(width, height);
    }
}
