package com.netease.nrtc.voice.device;

import android.content.Context;
import android.media.AudioManager;

/**
 * The playout delay that the platform itself adds: one output buffer at the output sample rate.
 */
public class DeviceDelayHelper {
    /**
     * In milliseconds; 0 when the device reports neither value. For example 240 frames at
     * 48000 Hz give 5 ms.
     */
    public static int getPerfDelay(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return 0;
        }
        int frames = parse(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        int rate = parse(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        return frames > 0 && rate > 0 ? frames * 1000 / rate : 0;
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
