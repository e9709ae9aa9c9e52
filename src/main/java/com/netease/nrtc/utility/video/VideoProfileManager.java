package com.netease.nrtc.utility.video;

import com.netease.nrtc.base.VideoResolution;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the bitrate (bps) of each published video type. No caller stores a resolution, so
 * getResolution gives null for every type.
 */
public class VideoProfileManager {

    /**
     * Hears a change of the resolution, frame rate or profile of one video type.
     */
    public interface Listener {
        void onChange(boolean resolutionChanged, boolean frameRateChanged, boolean profileChanged, int videoType);
    }

    private static final VideoProfileManager INSTANCE = new VideoProfileManager();

    private final Map<Integer, VideoResolution> resolutions = new HashMap<>();
    private final Map<Integer, Integer> bitrates = new HashMap<>();

    public static VideoProfileManager getInstance() {
        return INSTANCE;
    }

    public synchronized VideoResolution getResolution(int videoType) {
        return resolutions.get(videoType);
    }

    public synchronized void setBitrate(int bitrate, int videoType) {
        bitrates.put(videoType, bitrate);
    }
}
