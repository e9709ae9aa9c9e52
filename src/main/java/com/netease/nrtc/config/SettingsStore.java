package com.netease.nrtc.config;

/**
 * com.netease.nrtc.compat.ConfigStore under the name IRtcEngine.initCompat calls.
 */
public class SettingsStore extends com.netease.nrtc.compat.ConfigStore {
}
