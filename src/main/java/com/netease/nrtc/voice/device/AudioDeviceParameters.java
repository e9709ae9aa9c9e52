package com.netease.nrtc.voice.device;

/**
 * Default capture and playback sample rates, set through the engine's parameters. 0 means the
 * device's own rate.
 */
public class AudioDeviceParameters {
    private static volatile int defaultCaptureSampleRate = 0;
    private static volatile int defaultPlaybackSampleRate = 0;

    public static int getDefaultCaptureSampleRate() {
        return defaultCaptureSampleRate;
    }

    public static void setDefaultCaptureSampleRate(int sampleRate) {
        defaultCaptureSampleRate = sampleRate;
    }

    public static int getDefaultPlaybackSampleRate() {
        return defaultPlaybackSampleRate;
    }

    public static void setDefaultPlaybackSampleRate(int sampleRate) {
        defaultPlaybackSampleRate = sampleRate;
    }
}
