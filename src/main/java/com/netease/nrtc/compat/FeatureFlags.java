package com.netease.nrtc.compat;

/**
 * ConfigStore under the name the codec code reads it by.
 */
public class FeatureFlags extends ConfigStore {
}
