/*
 * Static audio settings facade: the AEC, NS, AGC, speaker, mic and Bluetooth calls pass straight
 * through to AudioDeviceController. getPreferredCodec picks a codec id from configuration or
 * hardware level, and createCodecConfig builds a CodecConfig for an id and tunes its complexity to
 * the hardware level.
 */
package com.netease.nrtc.voice.settings;

import com.netease.nrtc.config.ConfigKeys;
import com.netease.nrtc.config.ConfigReader;
import com.netease.nrtc.utility.HardwareLevelEvaluator;
import com.netease.nrtc.voice.codecconfig.CodecConfig;
import com.netease.nrtc.voice.codecconfig.CodecIdResolver;
import com.netease.nrtc.voice.device.AudioDeviceController;

public class AudioSettings {

    public static boolean isAecEnabled() {
        return AudioDeviceController.isAecEnabled();
    }

    public static boolean isNsEnabled() {
        return AudioDeviceController.isNsEnabled();
    }

    public static boolean isAgcEnabled() {
        return AudioDeviceController.isAgcEnabled();
    }

    public static void setAecEnabled(boolean enabled) {
        AudioDeviceController.setAecEnabled(enabled);
    }

    public static void setNsEnabled(boolean enabled) {
        AudioDeviceController.setNsEnabled(enabled);
    }

    public static void setAgcEnabled(boolean enabled) {
        AudioDeviceController.setAgcEnabled(enabled);
    }

    public static final int[] SUPPORTED_SAMPLE_RATES = {8000, 16000, 32000, 44100, 48000};
    public static final int[] CHANNEL_COUNTS = {1, 2};

    public static boolean isSpeakerphoneOn() {
        return AudioDeviceController.isSpeakerphoneOn();
    }

    public static boolean isMicMuted() {
        return AudioDeviceController.isMicMuted();
    }

    public static boolean isBluetoothOn() {
        return AudioDeviceController.isBluetoothOn();
    }

    public static void setSpeakerphoneOn(boolean enable) {
        AudioDeviceController.setSpeakerphoneOn(enable);
    }

    public static void setMicMuted(boolean mute) {
        AudioDeviceController.setMicMuted(mute);
    }

    public static void setBluetoothOn(boolean enable) {
        AudioDeviceController.setBluetoothOn(enable);
    }

    /**
     * A codec named in configuration always wins, and an unrecognised name comes back as -1.
     * Otherwise, when orderLatency is true, hardware level 1 gives id 2, levels 2 and 3 give id 5,
     * and any other level gives id 4. When it is false, levels 1 and 2 and any other level return
     * the values parsed from the fixed strings "25", "52" and "452".
     */
    public static int getPreferredCodec(boolean orderLatency) {
        if (ConfigReader.contains(ConfigKeys.audioCodec)) {
            String codecName = (String) ConfigReader.get(ConfigKeys.audioCodec);
            int codec = CodecIdResolver.getCodecIdByName(codecName);
            return codec;
        } else {
            if (orderLatency) {
                switch (HardwareLevelEvaluator.getHardwareLevel()) {
                    case 1:
                        return 2;
                    case 2:
                    case 3:
                        return 5;
                    default:
                        return 4;
                }
            } else {
                switch (HardwareLevelEvaluator.getHardwareLevel()) {
                    case 1:
                        return Integer.parseInt("25");
                    case 2:
                        return Integer.parseInt("52");
                    default:
                        return Integer.parseInt("452");
                }
            }
        }
    }

    public static int passThrough(int attr) {
        return attr;
    }

    public static CodecConfig createCodecConfig(int codec, int sampleRate, int bitrate,
                                                boolean stereo, boolean nonlinear, boolean enableFec, boolean enableDtx) {
        CodecConfig config;
        // A positive sample rate selects the rate-specific factory; zero or negative rates use the
        // codec's own default rate.
        if (sampleRate > 0) {
            config = CodecConfig.createConfigWithRate(codec, sampleRate, stereo, nonlinear);
        } else {
            config = CodecConfig.createConfigForType(codec, stereo, nonlinear);
        }
        // An unknown codec id yields null from the factories, so it falls back to the default
        // config rather than returning null.
        if (config == null) {
            config = CodecConfig.createDefaultConfig();
        }
        config.bitrate = bitrate;
        config.enableFec = enableFec;
        config.enableDtx = enableDtx;
        
        // For example, hardware level 2 gives complexity 1, while levels 3 to 5 give 3; any level
        // outside 1 to 5 keeps the base value of 5.
        switch (HardwareLevelEvaluator.getHardwareLevel()) {
            case 1:
                config.complexity = 0;
                break;
            case 2:
                config.complexity = 1;
                break;
            case 3:
            case 4:
            case 5:
                config.complexity = 3;
                break;
            default:
                config.complexity = 5;
                break;
        }
        
        return config;
    }
}
