package com.netease.nrtc.config;

/**
 * com.netease.nrtc.compat.FeatureKeys under the name the video receiver imports.
 */
public class FeatureKeys extends com.netease.nrtc.compat.FeatureKeys {
}
