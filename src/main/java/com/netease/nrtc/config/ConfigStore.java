package com.netease.nrtc.config;

/**
 * com.netease.nrtc.compat.ConfigStore under the name the audio and video code import.
 */
public class ConfigStore extends com.netease.nrtc.compat.ConfigStore {
}
