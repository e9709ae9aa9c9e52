package com.netease.nrtc.utility;

import com.netease.nrtc.video.codecpolicy.VideoFormat;

import java.util.Collection;

/**
 * EnvironmentLogger's helpers, and the video type and resolution helpers of the engine.
 */
public class NrtcMiscUtils extends EnvironmentLogger {
    /**
     * True for a video type that is neither the high (0) nor the base (2) stream: callers reject
     * the types for which it answers true.
     */
    public static boolean isValidMode(int videoType) {
        return videoType != 0 && videoType != 2;
    }

    /**
     * The base stream sends half the width and half the height of the format, at its frame rate.
     */
    public static VideoFormat scaleResolution(VideoFormat format) {
        return new VideoFormat(format.width / 2, format.height / 2, format.frameRate);
    }

    public static boolean isCollectionEmpty(Collection<?> c) {
        return CollectionEmptyChecks.isEmpty(c);
    }
}
