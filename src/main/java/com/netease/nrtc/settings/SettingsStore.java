package com.netease.nrtc.settings;

/**
 * com.netease.nrtc.compat.ConfigStore under the name the audio settings import.
 */
public class SettingsStore extends com.netease.nrtc.compat.ConfigStore {
}
