/*
 * Each extra name points at the same key object as its ConfigKey counterpart, so a value read by
 * either name is the same entry.
 */
package com.netease.nrtc.compat;

import com.netease.nrtc.compat2.ConfigKeys;

/**
 * ConfigKey under the names the codec code reads the keys by.
 */
public class FeatureKeys extends ConfigKey {
    public static final ConfigKeys.ConfigKey COMPAT_DECODER_NAME = H264_DECODER_NAME;
    public static final ConfigKeys.ConfigKey COMPAT_DECODER_COLOR = H264_DECODER_COLOR_FORMAT;
    public static final ConfigKeys.ConfigKey BLACKLIST_H264_DECODER = H264_DECODER_BLACKLISTED;
    public static final ConfigKeys.ConfigKey EGL_HW_ACCEL = DECODE_USE_TEXTURE;
    public static final ConfigKeys.ConfigKey FORCED_CODEC_NAME = VIDEO_DECODER_NAME;
    /**
     * FORCE_HW_CODEC is the only one taken straight from ConfigKeys, with no ConfigKey
     * counterpart.
     */
    public static final ConfigKeys.ConfigKey FORCE_HW_CODEC = ConfigKeys.videoForceHwCodec;
}
