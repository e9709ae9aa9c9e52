package com.netease.nrtc.config;

/**
 * com.netease.nrtc.compat.ConfigKey under the name the audio and video code import.
 */
public class ConfigKey extends com.netease.nrtc.compat.ConfigKey {
}
