/*
 * Gives API call sites fixed keys and one entry point into CameraMonitor's usage record, so these
 * calls join the report that CameraMonitor.stop() sends.
 */
package com.netease.nrtc.monitor;

/**
 * The API calls among the functions that CameraMonitor records and reports.
 */
public final class ApiUsageMonitor {
    public static final String MUTE_ALL_REMOTE_AUDIO = "mute_all_remote_audio";
    public static final String MUTE_LOCAL_AUDIO = "mute_local_audio";
    public static final String SET_SPEAKERPHONE = "set_speakerphone";
    public static final String SET_MICROPHONE_MUTE = "set_microphone_mute";
    public static final String PUSH_EXTERNAL_AUDIO = "push_external_audio";
    public static final String VIDEO_FRAME_FILTER = "video_frame_filter";
    public static final String AUDIO_FRAME_FILTER = "audio_frame_filter";

    private ApiUsageMonitor() {
    }

    /**
     * Marks the key used without a value; repeats within a call change nothing.
     */
    public static void record(String key) {
        CameraMonitor.recordUsage(key);
    }
}
