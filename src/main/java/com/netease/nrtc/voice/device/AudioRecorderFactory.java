package com.netease.nrtc.voice.device;

import android.content.Context;

import com.netease.nrtc.voice.device.capture.AudioSource;
import com.netease.nrtc.voice.device.capture.MockAudioRecorder;

/**
 * Picks the recorder for a capture session: the microphone, or the buffer that external audio is
 * pushed into.
 */
public class AudioRecorderFactory {
    public static AudioRecorder create(Context context, AudioRecorder.DataCallback dataCallback,
                                       AudioRecorder.StateListener listener, boolean external) {
        if (external) {
            return new MockAudioRecorder(dataCallback, listener);
        }
        return new AudioSource(context, dataCallback, listener);
    }
}
