package com.netease.nrtc.config;

/**
 * com.netease.nrtc.compat.ConfigStore under the name the video receiver imports.
 */
public class FeatureFlags extends com.netease.nrtc.compat.ConfigStore {
}
