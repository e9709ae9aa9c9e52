/*
 * Gives typed, named keys over an untyped parameter map and stores their values in an
 * RtcParameters instance looked up by key name. Each Key wraps an RtcKey and asks RtcParameters,
 * once when the key is built, whether the name can be written and whether it applies at run time.
 * The public constants are the predefined keys. Other names can be turned into keys through
 * createSpecializedKey. NRtcParameters sends every typed get, set, contains, remove and
 * request-key call through name(), so two keys with the same name share one slot in the backing
 * map.
 */
package com.netease.nrtc.sdk;

import com.netease.nrtc.base.Preconditions;
import com.netease.yunxin.base.annotation.IntDef;
import com.netease.nrtc.base.annotation.Runtime;
import com.netease.yunxin.base.annotation.StringDef;
import com.netease.nrtc.base.annotation.Writable;
import com.netease.nrtc.engine.rawapi.RtcKey;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.sdk.audio.AgcConfig;
import com.netease.nrtc.sdk.video.LiveCompositingLayout;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Mutable holder and not synchronized, so it should not be shared across threads while it is being
 * changed.
 */
public class NRtcParameters {
    /**
     * Serializable so keys can be handed around as values; identity depends only on the wrapped
     * RtcKey.
     */
    public static class Key<T> implements Serializable {
        private final RtcKey<T> mKey;
        private final boolean mWritable;
        private final boolean mRuntime;

        private static final long serialVersionUID = -6134470425545069806L;

        /**
         * Package-private, so outside code cannot build keys directly and must use the constants
         * or createSpecializedKey. The writable and runtime flags are fixed here from
         * RtcParameters and never recomputed, whatever annotations the field carries.
         */
        Key(String name, Class<T> clazzT) {
            mKey = new RtcKey<>(name, clazzT);
            mWritable = RtcParameters.writeSupported(name);
            mRuntime = RtcParameters.runtimeSupported(name);
        }

        /**
         * Private subclass whose only purpose is to build keys whose type is known only at run
         * time.
         */
        private static class SpecializedKey<T> extends Key<T> {

            private static final long serialVersionUID = -45256262481811531L;

            SpecializedKey(String name, Class<T> clazzT) {
                super(name, clazzT);
            }
        }

        /**
         * Looks up the value type that RtcParameters records for the name. A name with no recorded
         * type is refused with IllegalArgumentException instead of returning a key with no type.
         * The result is a wildcard Key<?>, so callers cannot pass it to the typed setters without
         * a cast.
         */
        public static Key<?> createSpecializedKey(String name) {
            Class<?> clazz = RtcParameters.getKeyType(name);
            if (clazz == null) {
                throw new IllegalArgumentException("Key " + name + " unsupported！");
            } else {
                return new SpecializedKey<>(name, clazz);
            }
        }

        public String name() { return mKey.getName(); }

        public boolean runtime() { return mRuntime; }

        public boolean writable() { return mWritable; }

        public final Class<T> type() { return mKey.getType(); }

        /**
         * Hashing and equality defer entirely to the wrapped RtcKey, so the flags and the concrete
         * subclass play no part. A specialized key and a constant match exactly when their RtcKeys
         * do.
         */
        @Override
        public final int hashCode() { return mKey.hashCode(); }

        @Override
        public final boolean equals(Object o) {
            // The instanceof test also rejects null, so equals(null) returns false instead of
            // throwing.
            return (o instanceof Key) && ((Key) o).mKey.equals(mKey);
        }

        @Override
        public String toString() {
            return String.format("Key(Name:%s, Type:%s, Writable:%s, Runtime:%s)", name(), type(), writable(), runtime());
        }
    }

    @Writable
    @IntDef({0, 1, 2, 3})
    public static final Key<Integer> KEY_DEVICE_DEFAULT_ROTATION = new Key<>("key_device_default_rotation", Integer.class);

    @Writable
    @IntDef({0, 1, 2, 3})
    public static final Key<Integer> KEY_DEVICE_FIXED_ROTATION = new Key<>("key_device_fixed_rotation", Integer.class);

    @Writable
    @IntDef({0, 1, 2, 3})
    public static final Key<Integer> KEY_DEVICE_ROTATION_FIXED_OFFSET = new Key<>("key_device_rotation_fixed_offset", Integer.class);

    @Runtime
    @Writable
    @StringDef({"media_codec_auto", "media_codec_hardware", "media_codec_software"})
    public static final Key<String> KEY_VIDEO_ENCODER_MODE = new Key<>("key_video_encoder_mode", String.class);

    @Runtime
    @Writable
    @StringDef({"media_codec_auto", "media_codec_hardware", "media_codec_software"})
    public static final Key<String> KEY_VIDEO_DECODER_MODE = new Key<>("key_video_decoder_mode", String.class);

    @Runtime
    public static final Key<Boolean> KEY_VIDEO_SUPPORTED_HW_ENCODER = new Key<>("key_video_supported_hw_encoder", Boolean.class);

    @Runtime
    public static final Key<Boolean> KEY_VIDEO_SUPPORTED_HW_DECODER = new Key<>("key_video_supported_hw_decoder", Boolean.class);

    @Writable
    public static final Key<Boolean> KEY_SERVER_AUDIO_RECORD = new Key<>("key_server_audio_record", Boolean.class);

    @Writable
    public static final Key<Boolean> KEY_SERVER_VIDEO_RECORD = new Key<>("key_server_video_record", Boolean.class);

    @Writable
    @IntDef({0, 1, 2})
    public static final Key<Integer> KEY_SERVER_RECORD_MODE = new Key<>("key_server_record_mode", Integer.class);

    @Writable
    public static final Key<Boolean> KEY_SERVER_RECORD_SPEAKER = new Key<>("key_server_record_speaker", Boolean.class);

    @Writable
    public static final Key<Boolean> KEY_SERVER_LIVE_RECORD = new Key<>("key_server_live_record", Boolean.class);

    @Writable
    public static final Key<Boolean> KEY_AUDIO_CALL_PROXIMITY = new Key<>("key_audio_call_proximity", Boolean.class);

    /**
     * The accepted set is listed out of numeric order; any of the seven integers 0 to 6 passes the
     * annotation check.
     */
    @Runtime
    @Writable
    @IntDef({1, 2, 3, 4, 6, 5, 0})
    public static final Key<Integer> KEY_VIDEO_QUALITY = new Key<>("key_video_quality", Integer.class);

    @Runtime
    @Writable
    @IntDef({1, 2, 3, 4, 6, 5, 0})
    public static final Key<Integer> KEY_VIDEO_PREVIEW_QUALITY = new Key<>("key_video_preview_quality", Integer.class);

    @Runtime
    @Writable
    @IntDef({5, 10, 15, 20, 25, 30})
    public static final Key<Integer> KEY_VIDEO_FRAME_RATE = new Key<>("key_video_frame_rate", Integer.class);

    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_ROTATE_IN_RENDING = new Key<>("key_video_rotate_in_rending", Boolean.class);

    @Runtime
    @Writable
    @IntDef({1, 0})
    public static final Key<Integer> KEY_SESSION_MULTI_MODE_USER_ROLE = new Key<>("key_session_multi_mode_user_role", Integer.class);

    @Runtime
    @Writable
    public static final Key<Boolean> KEY_SESSION_MULTI_MODE = new Key<>("key_session_multi_mode", Boolean.class);

    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_FPS_REPORTED = new Key<>("key_video_fps_reported", Boolean.class);

    @Runtime
    @Writable
    public static final Key<Integer> KEY_VIDEO_MAX_BITRATE = new Key<>("key_video_max_bitrate", Integer.class);

    @StringDef({"audio_effect_mode_disable", "audio_effect_mode_platform_builtin_priority",
            "audio_effect_mode_sdk_builtin_priority"})
    @Writable
    public static final Key<String> KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR = new Key<>("key_audio_effect_noise_suppressor", String.class);

    @StringDef({"audio_effect_mode_disable", "audio_effect_mode_platform_builtin_priority",
            "audio_effect_mode_sdk_builtin_priority"})
    @Writable
    public static final Key<String> KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER = new Key<>("key_audio_effect_acoustic_echo_canceler", String.class);

    @StringDef({"audio_effect_mode_disable", "audio_effect_mode_platform_builtin_priority",
            "audio_effect_mode_sdk_builtin_priority"})
    @Writable
    public static final Key<String> KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL = new Key<>("key_audio_effect_automatic_gain_control", String.class);

    @StringDef({"audio_effect_mode_disable", "audio_effect_mode_sdk_builtin_priority"})
    @Writable
    public static final Key<String> KEY_AUDIO_EFFECT_FAR_END_AUTOMATIC_GAIN_CONTROL = new Key<>("key_audio_effect_far_end_automatic_gain_control", String.class);

    /**
     * Carries a structured AgcConfig object instead of a primitive, so it must be read and written
     * through the generic get and set, because no typed helper exists for it.
     */
    @Writable
    public static final Key<AgcConfig> KEY_AUDIO_EFFECT_AGC_CONFIG = new Key<>("key_audio_effect_agc_config", AgcConfig.class);

    @Writable
    public static final Key<AgcConfig> KEY_AUDIO_EFFECT_FAR_END_AGC_CONFIG = new Key<>("key_audio_effect_far_end_agc_config", AgcConfig.class);

    @Writable
    public static final Key<Boolean> KEY_SESSION_LIVE_MODE = new Key<>("key_session_live_mode", Boolean.class);

    @Runtime
    @Writable
    public static final Key<String> KEY_SESSION_LIVE_URL = new Key<>("key_session_live_url", String.class);

    @Writable
    public static final Key<LiveCompositingLayout> KEY_SESSION_LIVE_COMPOSITING_LAYOUT = new Key<>("key_session_live_compositing_layout", LiveCompositingLayout.class);

    @Writable
    public static final Key<String> KEY_COMPATIBILITY_CONFIG_SERVER = new Key<>("key_compatibility_config_server", String.class);

    @Writable
    public static final Key<String> KEY_COMPATIBILITY_CONFIG_LOCAL = new Key<>("key_compatibility_config_local", String.class);

    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_FRAME_FILTER = new Key<>("key_video_frame_filter", Boolean.class);

    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_FRAME_FILTER_NEW = new Key<>("key_video_frame_filter_new", Boolean.class);

    @Runtime
    @Writable
    @IntDef({1, 13})
    public static final Key<Integer> KEY_VIDEO_FRAME_FILTER_FORMAT = new Key<>("key_video_frame_filter_format", Integer.class);

    @Runtime
    @Writable
    public static final Key<Boolean> KEY_AUDIO_FRAME_FILTER = new Key<>("key_audio_frame_filter", Boolean.class);

    @Runtime
    @Writable
    public static final Key<Boolean> KEY_AUDIO_REPORT_SPEAKER = new Key<>("key_audio_report_speaker", Boolean.class);

    @Runtime
    @Writable
    public static final Key<Integer> KEY_AUDIO_FOCUS_TYPE = new Key<>("key_audio_focus_type", Integer.class);

    @Runtime
    @Writable
    @IntDef({0, 2, 3, 1})
    public static final Key<Integer> KEY_VIDEO_CAPTURE_ORIENTATION = new Key<>("key_video_capture_orientation", Integer.class);

    @Runtime
    @Writable
    @IntDef({0, 4, 2, 1, 6})
    public static final Key<Integer> KEY_VIDEO_FIXED_CROP_RATIO = new Key<>("key_video_fixed_crop_ratio", Integer.class);

    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_LOCAL_PREVIEW_MIRROR = new Key<>("key_video_local_preview_mirror", Boolean.class);

    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_TRANSPORT_MIRROR = new Key<>("key_video_transport_mirror", Boolean.class);

    @Writable
    public static final Key<Boolean> KEY_AUDIO_HIGH_QUALITY = new Key<>("key_audio_high_quality", Boolean.class);

    @Runtime
    @Writable
    public static final Key<Integer> KEY_AUDIO_ADJUST_PLAYBACK_SIGNAL_VOLUME = new Key<>("key_audio_adjust_playback_signal_volume", Integer.class);

    @Runtime
    @Writable
    public static final Key<Integer> KEY_AUDIO_ADJUST_CAPTURED_SIGNAL_VOLUME = new Key<>("key_audio_adjust_captured_signal_volume", Integer.class);

    /**
     * Deprecated, but it still builds its flags and stays usable through set like the other keys.
     */
    @Deprecated
    @Writable
    public static final Key<Boolean> KEY_AUDIO_EXTERNAL_CAPTURE = new Key<>("key_audio_external_capture", Boolean.class);

    @Writable
    @IntDef({2, 5, 4, 3})
    public static final Key<Integer> KEY_AUDIO_SPECIAL_CODEC = new Key<>("key_audio_special_codec", Integer.class);

    @Writable
    @IntDef({8000, 16000, 32000, 48000})
    public static final Key<Integer> KEY_AUDIO_CAPTURE_DEFAULT_SAMPLE_RATE = new Key<>("key_audio_capture_default_sample_rate", Integer.class);

    @Writable
    @IntDef({8000, 16000, 32000, 48000})
    public static final Key<Integer> KEY_AUDIO_PLAYBACK_DEFAULT_SAMPLE_RATE = new Key<>("key_audio_playback_default_sample_rate", Integer.class);

    @Writable
    public static final Key<Integer> KEY_AUDIO_PROCESS_DUMP_FLAG_DEBUG = new Key<>("key_audio_process_dump_flag_debug", Integer.class);

    @Writable
    public static final Key<String> KEY_LOCAL_ENCODE_DECODE_VIDEO = new Key<> ("key_local_encode_decode_video", String.class);

    @Writable
    public static final Key<Boolean> KEY_NETLIB_VIDEO_LOOPBACK = new Key<> ("key_netlib_video_loopback", Boolean.class);

    @Writable
    public static final Key<Boolean> KEY_NETLIB_AUDIO_LOOPBACK = new Key<> ("key_netlib_audio_loopback", Boolean.class);

    @Writable
    @Runtime
    public static final Key<Boolean> KEY_PROFILE_TRACE_FLAG_DEBUG = new Key<> ("key_profile_trace_flag_debug", Boolean.class);

    @Writable
    @Runtime
    public static final Key<Boolean> KEY_RTC_FAST_DISPOSE = new Key<> ("key_rtc_fast_dispose", Boolean.class);

    /**
     * Backing store for every value. setRawParameters replaces the whole object, so a reference
     * obtained earlier from getRawParameters no longer tracks this wrapper afterwards.
     */
    private RtcParameters mRawParams;

    public NRtcParameters() {
        this.mRawParams = new RtcParameters();
    }

    public void clear() {
        this.mRawParams.clear();
    }

    /**
     * Returns the live map, not a copy, so changes made through the result change this wrapper's
     * values too.
     */
    public RtcParameters getRawParameters() {
        return this.mRawParams;
    }

    /**
     * Starts from a fresh RtcParameters and copies each name with its object from params. Values
     * already held here are dropped. If keys() returns null, the wrapper ends up empty. Copied
     * values are not type-checked, so a wrong type only shows up when get casts it.
     */
    public void setRawParameters(RtcParameters params) {
        this.mRawParams = new RtcParameters();

        Set<String> keys = params.keys();
        if (keys != null) {
            for (String name : keys) {
                this.mRawParams.setObject(name, params.getObject(name));
            }
        }
    }

    /**
     * Converts the keys to their names before handing them on. Two keys with the same name
     * collapse into one entry, and the set is sized for the worst case of no duplicates. The
     * method returns this so calls can be chained.
     */
    public final NRtcParameters setRequestKeys(Set<Key> requestKeys) {
        Preconditions.checkNotNull(requestKeys);

        Set<String> newKeys = new HashSet<>(requestKeys.size());
        for (Key k : requestKeys) {
            newKeys.add(k.name());
        }

        this.mRawParams.setRequestKeys(newKeys);
        return this;
    }

    /**
     * Adds a single name to the request list by way of RtcParameters and returns this for
     * chaining.
     */
    public final NRtcParameters setRequestKey(Key key) {
        Preconditions.checkNotNull(key);

        this.mRawParams.setRequestKey(key.name());
        return this;
    }

    /**
     * The primitive getters unbox the result of get. If no value is stored and the map yields
     * null, they throw NullPointerException instead of returning a default, so call containsKey
     * first when the key may be absent.
     */
    public final boolean getBoolean(Key<Boolean> key) { return get(key).booleanValue(); }

    public final int getInteger(Key<Integer> key) { return get(key).intValue(); }

    public final String getString(Key<String> key) { return get(key); }

    /**
     * The primitive setters box the value and delegate to set, so they store the same object a
     * generic set call would.
     */
    public final void setInteger(Key<Integer> key, int value) { set(key, value); }

    public final void setBoolean(Key<Boolean> key, boolean value) { set(key, value); }

    public final void setString(Key<String> key, String value) { set(key, value); }

    /**
     * Checks only whether the name is present, whatever type the stored value has.
     */
    public final boolean containsKey(Key key) {
        Preconditions.checkNotNull(key);
        return this.mRawParams.containsKey(key.name());
    }

    /**
     * The generic type ties the value to the key's type at compile time, but the map keeps only
     * the name and the object.
     */
    public final <T> void set(Key<T> key, T value) {
        Preconditions.checkNotNull(key);
        this.mRawParams.setObject(key.name(), value);
    }

    /**
     * Unchecked cast. If the stored value came through setRawParameters with another type, the
     * ClassCastException appears where the caller uses the result, not here.
     */
    public final <T> T get(Key<T> key) {
        Preconditions.checkNotNull(key);
        return (T)this.mRawParams.getObject(key.name());
    }

    public final void setFloat(Key<Float> key, float value) {
        set(key, value);
    }
    /**
     * Unboxes like the other primitive getters, so a null stored value throws
     * NullPointerException.
     */
    public final float getFloat(Key<Float> key) {
        return get(key).floatValue();
    }

    /**
     * Deletes the entry by name, so every key sharing that name loses its value.
     */
    public final void removeParameters(Key key) {
        Preconditions.checkNotNull(key);
        this.mRawParams.removeParameters(key.name());
    }
}
