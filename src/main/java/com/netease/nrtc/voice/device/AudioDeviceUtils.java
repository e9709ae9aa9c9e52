package com.netease.nrtc.voice.device;

import android.annotation.TargetApi;
import android.media.AudioDeviceInfo;
import android.media.MicrophoneInfo;

import com.netease.nrtc.base.Trace;

/**
 * Descriptions of routed devices for the log, and the input type behind an audio device id.
 */
public class AudioDeviceUtils {

    /**
     * Device ids as in RtcAudioDevice: 0 speaker, 1 wired headset, 2 earpiece, 3 bluetooth
     * headset, 5 bluetooth speaker. The built-in microphone (0) serves speaker and earpiece, the
     * headset microphone (1) a wired headset, the bluetooth SCO input (2) bluetooth.
     */
    public static int inputTypeOf(int device) {
        switch (device) {
            case 1:
                return 1;
            case 3:
            case 5:
                return 2;
            default:
                return 0;
        }
    }

    @TargetApi(23)
    public static String describeDevice(AudioDeviceInfo device) {
        return "id=" + device.getId() + ", type=" + device.getType() + ", name=" + device.getProductName()
                + (device.isSource() ? ", source" : ", sink");
    }

    @TargetApi(28)
    public static String describeMicrophone(MicrophoneInfo mic) {
        return "id=" + mic.getId() + ", type=" + mic.getType() + ", description=" + mic.getDescription()
                + ", location=" + mic.getLocation();
    }

    /**
     * Called when a recorder fails; the recorder itself has released the device, so what is left
     * is the log line.
     */
    public static void releaseAudioDevice(String tag) {
        Trace.logWarn(tag, "audio device released after an error");
    }
}
