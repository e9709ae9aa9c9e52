/*
 * Binds each alias constant to a ConfigKeys field by copying the reference, so an alias and its
 * field are the same object and ConfigStore reads the same entry through either.
 */
package com.netease.nrtc.compat;

import com.netease.nrtc.compat2.ConfigKeys;

/**
 * The compat keys under the names the engine, audio and video code read them by; each is the key
 * of ConfigKeys, whose annotations decide what the compat parser accepts for it.
 */
public class ConfigKey {

    /**
     * Protected rather than private so FeatureKeys can extend the class and use the constants by
     * simple name; the class holds only static fields and no instance state.
     */
    protected ConfigKey() {}

    /**
     * The audio keys run down to COMPOSITE_LIVE_AUDIO. Several aliases differ from their field,
     * such as AUDIO_MODE_COMPAT for audioMode, so trace a setting by the field name on the right.
     */
    public static final ConfigKeys.ConfigKey AUDIO_CODEC = ConfigKeys.audioCodec;
    public static final ConfigKeys.ConfigKey AUDIO_JITTER_TYPE = ConfigKeys.audioJitterType;
    public static final ConfigKeys.ConfigKey AUDIO_MODE_COMPAT = ConfigKeys.audioMode;
    public static final ConfigKeys.ConfigKey RECORD_SOURCE_COMPAT = ConfigKeys.audioRecorderSource;
    public static final ConfigKeys.ConfigKey PLAYOUT_STREAM_COMPAT = ConfigKeys.audioPlayoutStreamType;
    public static final ConfigKeys.ConfigKey DECODER_MIME_BLACKLIST = ConfigKeys.audioDecoderMimeBlacklist;
    public static final ConfigKeys.ConfigKey HW_AEC_BLACKLIST = ConfigKeys.hwAecBlacklist;
    public static final ConfigKeys.ConfigKey HW_AGC_BLACKLIST = ConfigKeys.hwAgcBlacklist;
    public static final ConfigKeys.ConfigKey HW_NS_BLACKLIST = ConfigKeys.hwNsBlacklist;
    /**
     * Each policy alias is bound to a field named Type, not Policy: AEC_POLICY reads audioAecType.
     */
    public static final ConfigKeys.ConfigKey AEC_POLICY = ConfigKeys.audioAecType;
    public static final ConfigKeys.ConfigKey AGC_POLICY = ConfigKeys.audioAgcType;
    public static final ConfigKeys.ConfigKey NS_POLICY = ConfigKeys.audioNsType;
    public static final ConfigKeys.ConfigKey AGC_MODE = ConfigKeys.audioAgcMode;
    /**
     * FAR_AGC_TYPE and FAR_AGC_MODE are their own fields, apart from AGC_POLICY and AGC_MODE
     * above.
     */
    public static final ConfigKeys.ConfigKey FAR_AGC_TYPE = ConfigKeys.audioFarAgcType;
    public static final ConfigKeys.ConfigKey FAR_AGC_MODE = ConfigKeys.audioFarAgcMode;
    public static final ConfigKeys.ConfigKey RECORD_VOLUME_LEVEL = ConfigKeys.audioRecordVolumeLevel;
    public static final ConfigKeys.ConfigKey PLAYOUT_VOLUME_LEVEL = ConfigKeys.audioPlayoutVolumeLevel;
    public static final ConfigKeys.ConfigKey RECORD_BUFFER_MS = ConfigKeys.audioRecordBufferMs;
    public static final ConfigKeys.ConfigKey AUDIO_STUCK_20MS = ConfigKeys.audioStuck20ms;
    public static final ConfigKeys.ConfigKey AUDIO_STUCK_60MS = ConfigKeys.audioStuck60ms;
    /**
     * COMPOSITE_LIVE_AUDIO reads liveHdAudio60ms; nothing in the alias names that field.
     */
    public static final ConfigKeys.ConfigKey COMPOSITE_LIVE_AUDIO = ConfigKeys.liveHdAudio60ms;
    /**
     * The QOS_ aliases span both media: the first and third are video fields, the second and
     * fourth audio ones.
     */
    public static final ConfigKeys.ConfigKey QOS_VIDEO_INIT_BITRATE_MODE = ConfigKeys.videoInitBitrate;
    public static final ConfigKeys.ConfigKey QOS_MUSIC_QOS_ROLLBACK = ConfigKeys.audioMusicQos;
    public static final ConfigKeys.ConfigKey QOS_TURN_OFF_VIDEO = ConfigKeys.videoTurnOff;
    public static final ConfigKeys.ConfigKey QOS_MIN_KEEP_AUDIO_MODE = ConfigKeys.audioMinKeepMode;
    public static final ConfigKeys.ConfigKey ARQ_MODE = ConfigKeys.arqMode;
    public static final ConfigKeys.ConfigKey BWE_MODE = ConfigKeys.bweMode;
    /**
     * The aliases say ADDRS while the fields are proxyServer and turnServer; the value's shape
     * comes from ConfigKeys, not from the alias.
     */
    public static final ConfigKeys.ConfigKey PROXY_ADDRS = ConfigKeys.proxyServer;
    public static final ConfigKeys.ConfigKey TURN_ADDRS = ConfigKeys.turnServer;
    public static final ConfigKeys.ConfigKey VIDEO_STUCK = ConfigKeys.videoStuck;
    public static final ConfigKeys.ConfigKey AV_SYNC_MODE = ConfigKeys.avSyncMode;
    public static final ConfigKeys.ConfigKey CRASH_CATCH_ENABLED = ConfigKeys.crashCatchEnabled;
    /**
     * Codec selection keys follow. FeatureKeys also exports VIDEO_DECODER_NAME as
     * FORCED_CODEC_NAME, so rebinding it here changes both names.
     */
    public static final ConfigKeys.ConfigKey VIDEO_ENCODER_NAME = ConfigKeys.videoEncoder;
    public static final ConfigKeys.ConfigKey VIDEO_DECODER_NAME = ConfigKeys.videoDecoder;
    public static final ConfigKeys.ConfigKey VIDEO_ENCODER_POLICY = ConfigKeys.videoEncoderPolicy;
    public static final ConfigKeys.ConfigKey VIDEO_DECODER_POLICY = ConfigKeys.videoDecoderPolicy;
    public static final ConfigKeys.ConfigKey VIDEO_MAX_CODEC_SESSIONS = ConfigKeys.videoMaxCodecSessions;
    public static final ConfigKeys.ConfigKey HW_ENCODER_NAME = ConfigKeys.h264HwEncoderName;
    public static final ConfigKeys.ConfigKey HW_ENCODER_COLOR_FORMAT = ConfigKeys.h264HwEncoderYuvColor;
    public static final ConfigKeys.ConfigKey HW_ENCODER_SURFACE_FORMAT = ConfigKeys.h264HwEncoderSurfaceColor;
    public static final ConfigKeys.ConfigKey HW_ENCODER_BLACKLISTED = ConfigKeys.hwEncoderH264Blacklist;
    /**
     * The H264_ decoder aliases match h264HwDecoder fields, while the encoder aliases above use
     * HW_ENCODER_ for h264HwEncoder fields; FeatureKeys re-exports the decoder name, color and
     * blacklist.
     */
    public static final ConfigKeys.ConfigKey H264_DECODER_NAME = ConfigKeys.h264HwDecoderName;
    public static final ConfigKeys.ConfigKey H264_DECODER_COLOR_FORMAT = ConfigKeys.h264HwDecoderColor;
    public static final ConfigKeys.ConfigKey H264_DECODER_SLICE_HEIGHT = ConfigKeys.h264HwDecoderSliceHeight;
    public static final ConfigKeys.ConfigKey H264_DECODER_BLACKLISTED = ConfigKeys.hwDecoderH264Blacklist;
    public static final ConfigKeys.ConfigKey H265_DECODER_NAME = ConfigKeys.h265HwDecoderName;
    public static final ConfigKeys.ConfigKey H265_DECODER_COLOR_FORMAT = ConfigKeys.h265HwDecoderColor;
    /**
     * DECODE_USE_TEXTURE binds hwDecoderTexture and is re-exported by FeatureKeys as EGL_HW_ACCEL.
     */
    public static final ConfigKeys.ConfigKey DECODE_USE_TEXTURE = ConfigKeys.hwDecoderTexture;
    public static final ConfigKeys.ConfigKey HIGH_ENCODE_USAGE_THRESHOLD = ConfigKeys.videoHighEncodeUsage;
    public static final ConfigKeys.ConfigKey RECEIVE_STALL_THRESHOLD = ConfigKeys.videoReceiveStallThreshold;
    public static final ConfigKeys.ConfigKey DISABLE_CAMERA2 = ConfigKeys.videoDisableCamera2;
    /**
     * ENCODE_ALIGNMENT is the last alias; a new key needs a field in ConfigKeys first, since every
     * constant here only copies one.
     */
    public static final ConfigKeys.ConfigKey ENCODE_ALIGNMENT = ConfigKeys.videoEncodeAlignment;
}
