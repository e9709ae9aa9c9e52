package com.netease.nrtc.voice.device.compat;

import android.media.AudioManager;
import android.media.MediaRecorder;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.EngineGlobals;

/**
 * Picks audio source, stream type and mode from the scenario. Each may be replaced by an integer
 * from config when its key is enabled.
 * The scenario is the channel profile (RtcChannelProfile, 1 is high quality music), which
 * setChannelProfile keeps in EngineGlobals.audioRole.
 */
public class AudioDeviceCompat {

    public static int getRecordSource() {
        // Scenario 1 uses the default source; every other value uses voice communication.
        int recordSource = EngineGlobals.audioRole == 1 ? MediaRecorder.AudioSource.DEFAULT : MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        if (ConfigStore.isEnabled(ConfigKey.RECORD_SOURCE_COMPAT)) {
            // The scenario value is only the fallback if the key holds no integer.
            recordSource = ConfigStore.getInt(ConfigKey.RECORD_SOURCE_COMPAT, recordSource);
            Trace.logInfo("AudioDeviceCompat", "record audio source compat: " + recordSource);
        }
        return recordSource;
    }

    public static int getPlayoutStreamType() {
        // Scenario 1 plays on the music stream, all others on the voice call stream.
        int streamType = EngineGlobals.audioRole == 1 ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
        if (ConfigStore.isEnabled(ConfigKey.PLAYOUT_STREAM_COMPAT)) {
            streamType = ConfigStore.getInt(ConfigKey.PLAYOUT_STREAM_COMPAT, streamType);
            Trace.logInfo("AudioDeviceCompat", "playout stream type compat: " + streamType);
        }
        return streamType;
    }

    public static int getAudioMode() {
        // Scenario 1 keeps normal mode, all others use communication mode.
        int mode = EngineGlobals.audioRole == 1 ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION;
        if (ConfigStore.isEnabled(ConfigKey.AUDIO_MODE_COMPAT)) {
            mode = ConfigStore.getInt(ConfigKey.AUDIO_MODE_COMPAT, mode);
            Trace.logInfo("AudioDeviceCompat", "audio mode compat: " + mode);
        }
        return mode;
    }
}
