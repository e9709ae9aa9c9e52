package com.netease.nrtc.settings;

import com.netease.nrtc.compat2.ConfigKeys;

/**
 * com.netease.nrtc.compat.ConfigKey under the names the audio settings read the keys by.
 */
public class SettingKeys extends com.netease.nrtc.compat.ConfigKey {
    public static final ConfigKeys.ConfigKey audioCodec = AUDIO_CODEC;
    public static final ConfigKeys.ConfigKey excludedMimeTypes = DECODER_MIME_BLACKLIST;
}
