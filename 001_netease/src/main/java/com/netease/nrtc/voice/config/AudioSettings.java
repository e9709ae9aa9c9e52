/*
 * Static access point for voice settings. Echo, noise and gain switches, hardware variants,
 * high-pass, sample rate and channel count are passed straight to AudioDeviceManager. A codec
 * index is chosen from a stored setting or from the device performance level and video-recording
 * state. createCodecInst builds a Codec and overlays the caller's bitrate, DTX and
 * noise-suppression flags plus a processing mode tied to performance level.
 */
package com.netease.nrtc.voice.config;

import com.netease.nrtc.settings.SettingKeys;
import com.netease.nrtc.settings.SettingsStore;
import com.netease.nrtc.engine.impl.GlobalState;
import com.netease.nrtc.engine.rawapi.RtcAudioCodec;
import com.netease.nrtc.utility.DeviceInfo;
import com.netease.nrtc.voice.codecs.Codec;
import com.netease.nrtc.voice.device.AudioDeviceManager;

public class AudioSettings {
  public static boolean isEchoCancelEnabled() {
    return AudioDeviceManager.isEchoCancelEnabled();
  }

  public static boolean isNoiseSuppressEnabled() {
    return AudioDeviceManager.isNoiseSuppressEnabled();
  }

  public static boolean isAutoGainEnabled() {
    return AudioDeviceManager.isAutoGainEnabled();
  }

  public static void setEchoCancelEnabled(boolean on) {
    AudioDeviceManager.setEchoCancelEnabled(on);
  }

  public static void setNoiseSuppressEnabled(boolean on) {
    AudioDeviceManager.setNoiseSuppressEnabled(on);
  }

  public static void setAutoGainEnabled(boolean on) {
    AudioDeviceManager.setAutoGainEnabled(on);
  }

  public static boolean isHardwareAecEnabled() {
    return AudioDeviceManager.isHardwareAecEnabled();
  }

  public static boolean isHardwareNsEnabled() {
    return AudioDeviceManager.isHardwareNsEnabled();
  }

  public static boolean isHardwareAgcEnabled() {
    return AudioDeviceManager.isHardwareAgcEnabled();
  }

  public static void setHardwareAecEnabled(boolean on) {
    AudioDeviceManager.setHardwareAecEnabled(on);
  }

  public static void setHardwareNsEnabled(boolean on) {
    AudioDeviceManager.setHardwareNsEnabled(on);
  }

  public static void setHardwareAgcEnabled(boolean on) {
    AudioDeviceManager.setHardwareAgcEnabled(on);
  }

  public static void setHighPassEnabled(boolean on) {
    AudioDeviceManager.setHighPassEnabled(on);
  }

  public static void setSampleRate(int sampleRate) {
    AudioDeviceManager.setSampleRate(sampleRate);
  }

  public static void setChannelCount(int channelCount) {
    AudioDeviceManager.setChannelCount(channelCount);
  }

  /**
   * Lists of sample rates and channel counts offered by this class; the setters above do not check
   * values against them.
   */
  public static final int[] supportedSampleRates = new int[]
      {8000, 16000, 32000, 44100, 48000};
  public static final int[] channelCounts = new int[]{1, 2};

  // A codec configured in the settings takes precedence over the device defaults
  public static int getCodecIndex(boolean videoRecording) {
    // The stored value is cast to String and mapped by RtcAudioCodec.codecIndex.
    if (SettingsStore.has(SettingKeys.audioCodec))
      return RtcAudioCodec.codecIndex((String) SettingsStore.get(SettingKeys.audioCodec));
    if (videoRecording) {
      // While recording video a single value is returned: 5 for performance level 1, 4 otherwise.
      switch (DeviceInfo.getPerformanceLevel()) {
        case 1:
          return 5;
        default:
          return 4;
      }
    }
    // Otherwise a constant parsed from a string literal is returned, with a different literal for
    // level 1.
    switch (DeviceInfo.getPerformanceLevel()) {
      case 1:
        return Integer.parseInt("5432");
      default:
        return Integer.parseInt("4532");
    }
  }

  /**
   * Follows getCodecIndex, except that without video recording every performance level gets the
   * same constant.
   */
  public static int getFallbackCodecIndex(boolean videoRecording) {
    if (SettingsStore.has(SettingKeys.audioCodec))
      return RtcAudioCodec.codecIndex((String) SettingsStore.get(SettingKeys.audioCodec));
    if (videoRecording) {
      switch (DeviceInfo.getPerformanceLevel()) {
        case 1:
          return 5;
        default:
          return 4;
      }
    }
    switch (DeviceInfo.getPerformanceLevel()) {
      case 1:
        return Integer.parseInt("4532");
      default:
        return Integer.parseInt("4532");
    }
  }

  /**
   * A positive frameSize in milliseconds selects the frame-size factory; an unknown codecType
   * yields null and falls back to the default codec.
   */
  public static Codec createCodecInst(int codecType, int frameSize, int bitrate,
                                      boolean enableWideband, boolean musicMod, boolean dtx, boolean ns) {
    Codec inst;
    if (frameSize > 0)
      inst = Codec.createCodecWithFrameSize(codecType, frameSize, enableWideband, musicMod);
    else
      inst = Codec.createCodec(codecType, enableWideband, musicMod);
    if (inst == null)
      inst = Codec.createDefaultCodec();
    // The caller's bitrate replaces the factory's value, e.g. Opus's 64000, even when it is 0.
    inst.bitrate = bitrate;
    inst.enableDtx = dtx;
    inst.enableNs = ns;
    // Performance level 1 maps to mode 0, level 2 to mode 3, and any other level to mode 5.
    switch (DeviceInfo.getPerformanceLevel()) {
      case 1:
        inst.processingMode = 0;
        break;
      case 2:
        inst.processingMode = 3;
        break;
      default:
        inst.processingMode = 5;
        break;
    }
    // Once GlobalState is initialized, mode 0 is used regardless of the level.
    if (GlobalState.initialized)
      inst.processingMode = 0;
    return inst;
  }
}
