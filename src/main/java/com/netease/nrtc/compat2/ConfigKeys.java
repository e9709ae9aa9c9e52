/*
 * Declares the named configuration keys the SDK reads, each with a ConfigEntry annotation giving
 * its value type, an optional list of allowed values and, for list and map types, an element type.
 * When the class loads, a reflection pass indexes those annotations by key name. converter then
 * uses that index to coerce raw parsed values into the declared type. It returns null to reject
 * values whose key is unknown, whose type cannot be coerced, or that fall outside the allowed
 * list. CompatManager hands converter to its JSON parser and looks values up by each key's name.
 */
package com.netease.nrtc.compat2;

import com.netease.nrtc.base.JsonUtils;
import com.netease.nrtc.compat.ListConverter;
import com.netease.nrtc.compat.MapConverter;
import com.netease.nrtc.compat.ValueCasts;
import com.netease.nrtc.config.compat.ConfigValues.ConfigEntry;
import com.netease.nrtc.config.compat.ConfigValues.ValueType;
import com.netease.nrtc.jsonconfig.ConfigParser;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class ConfigKeys {
    /**
     * A key is identified by its dotted name alone. collection marks keys whose value is a group
     * of settings, which CompatManager loads by profile instead of reading one value at a time.
     */
    public static class ConfigKey {
        public final String name;
        public final boolean collection;

        public ConfigKey(String key) {
            this(key, false);
        }

        public ConfigKey(String key, boolean collection) {
            // Null or empty names throw IllegalArgumentException, so every key has a usable name
            // for equals, hashCode and the annotation index.
            if (key == null || key.length() == 0) {
                throw new IllegalArgumentException("Invalid key");
            }
            this.name = key;
            this.collection = collection;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            // The collection flag is ignored, so a key named "x" and one named "x" with collection
            // true compare equal.
            if (other instanceof ConfigKey) {
                ConfigKey key = (ConfigKey) other;
                return name.equals(key.name);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the name only, matching equals, so keys behave consistently as map keys.
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * codec {g711,ilbc,opus}
     */
    @ConfigEntry(values = {"g711", "ilbc", "opus"})
    public final static ConfigKey audioCodec
            = new ConfigKey("audio.codec");

    /**
     * encoder {hw_h264,i420,openh264}
     */
    @ConfigEntry(values = {"hw_h264", "i420", "openh264"})
    public final static ConfigKey videoEncoder
            = new ConfigKey("video.encoder");

    /**
     * decoder {ffmpeg,hw_h264,i420,openh264}
     */
    @ConfigEntry(values = {"ffmpeg", "hw_h264", "i420", "openh264"})
    public final static ConfigKey videoDecoder
            = new ConfigKey("video.decoder");

    /**
     * turn server
     */
    @ConfigEntry
    public final static ConfigKey turnServer
            = new ConfigKey("net.server.turn");

    /**
     * proxy server
     */
    @ConfigEntry
    public final static ConfigKey proxyServer
            = new ConfigKey("net.server.proxy");

    /**
     * name
     */
    @ConfigEntry
    public final static ConfigKey h264HwEncoderName
            = new ConfigKey("video.h264.hw_encoder.name");

    /**
     * color(yuv)
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey h264HwEncoderYuvColor
            = new ConfigKey("video.h264.hw_encoder.yuv.color");

    /**
     * color(surface)
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey h264HwEncoderSurfaceColor
            = new ConfigKey("video.h264.hw_encoder.surface.color");

    /**
     * params
     */
    @ConfigEntry(type = ValueType.JSON)
    public final static ConfigKey h264HwEncoderParams
            = new ConfigKey("video.h264.hw_encoder.params");

    /**
     * name
     */
    @ConfigEntry
    public final static ConfigKey h265HwEncoderName
            = new ConfigKey("video.h265.hw_encoder.name");

    /**
     * color
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey h265HwEncoderColor
            = new ConfigKey("video.h265.hw_encoder.color");

    /**
     * params
     */
    @ConfigEntry(type = ValueType.JSON)
    public final static ConfigKey h265HwEncoderParams
            = new ConfigKey("video.h265.hw_encoder.params");

    /**
     * name
     */
    @ConfigEntry
    public final static ConfigKey h264HwDecoderName
            = new ConfigKey("video.h264.hw_decoder.name");

    /**
     * color
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey h264HwDecoderColor
            = new ConfigKey("video.h264.hw_decoder.color");

    /**
     * name
     */
    @ConfigEntry
    public final static ConfigKey h265HwDecoderName
            = new ConfigKey("video.h265.hw_decoder.name");

    /**
     * color
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey h265HwDecoderColor
            = new ConfigKey("video.h265.hw_decoder.color");

    /**
     * hw decoder texture output
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey hwDecoderTexture
            = new ConfigKey("video.hw_decoder.texture");

    /**
     * audio low latency
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey audioLowLatencyBlacklist
            = new ConfigKey("audio.low_latency.blacklist");

    /**
     * audio decoder mime
     */
    @ConfigEntry(type = ValueType.MA, fallbackType = ValueType.STRING)
    public final static ConfigKey audioDecoderMimeBlacklist
            = new ConfigKey("audio.decoder.mime.blacklist");

    /**
     * hw agc
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey hwAgcBlacklist
            = new ConfigKey("audio.hw_agc.blacklist");

    /**
     * hw aec
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey hwAecBlacklist
            = new ConfigKey("audio.hw_aec.blacklist");

    /**
     * hw ns
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey hwNsBlacklist
            = new ConfigKey("audio.hw_ns.blacklist");

    /**
     * OpenSL ES
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey openslesBlacklist
            = new ConfigKey("audio.opensles.blacklist");

    /**
     * hw h264 encoder
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey hwEncoderH264Blacklist
            = new ConfigKey("video.hw_encoder.h264.blacklist");

    /**
     * hw h264 decoder
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey hwDecoderH264Blacklist
            = new ConfigKey("video.hw_decoder.h264.blacklist");

    /**
     * audio recorder source
     */
    @ConfigEntry(type = ValueType.INT, values = {"0", "1", "3", "2", "4", "5", "6", "7", "8", "9"})
    public final static ConfigKey audioRecorderSource
            = new ConfigKey("audio.recorder.source");

    /**
     * 媒体播放流类型
     */
    @ConfigEntry(type = ValueType.INT, values = {"0", "1", "2", "3", "4", "5"})
    public final static ConfigKey audioPlayoutStreamType
            = new ConfigKey("audio.playout.streamtype");

    /**
     * 音频采集播放模式
     */
    @ConfigEntry(type = ValueType.INT, values = {"-2", "-1", "0", "1", "2", "3"})
    public final static ConfigKey audioMode
            = new ConfigKey("audio.mode");

    /**
     * audio profile for music mode
     */
    @ConfigEntry(type = ValueType.COLLECTION)
    public final static ConfigKey audioProfileMusic
            = new ConfigKey("audio.profile.music", true);

    /**
     * audio profile for voip mode
     */
    @ConfigEntry(type = ValueType.COLLECTION)
    public final static ConfigKey audioProfileVoip
            = new ConfigKey("audio.profile.voip", true);

    /**
     * ns level
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioNsLevel
            = new ConfigKey("audio.ns.level");

    /**
     * aec type
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioAecType
            = new ConfigKey("audio.aec.type");

    /**
     * aec delay
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioAecDelay
            = new ConfigKey("audio.aec.delay");

    /**
     * agc type
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioAgcType
            = new ConfigKey("audio.agc.type");

    /**
     * ns type
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioNsType
            = new ConfigKey("audio.ns.type");

    /**
     * aec suppression
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioAecSuppression
            = new ConfigKey("audio.aec.suppression");

    /**
     * aec nonlinear
     */
    @ConfigEntry(type = ValueType.FLOAT)
    public final static ConfigKey audioAecNonlinear
            = new ConfigKey("audio.aec.nonlinear");

    /**
     * apm fix gain 1
     */
    @ConfigEntry(type = ValueType.FLOAT)
    public final static ConfigKey audioApmFixGain1
            = new ConfigKey("audio.apm.fixgain1");

    /**
     * apm fix gain 2
     */
    @ConfigEntry(type = ValueType.FLOAT)
    public final static ConfigKey audioApmFixGain2
            = new ConfigKey("audio.apm.fixgain2");

    /**
     * audio jitter type
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioJitterType = new ConfigKey("audio.jitter.type");

    // 关闭视频
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey videoTurnOff
            = new ConfigKey("video.turn.off");

    // 是否开启最小保活模式
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioMinKeepMode
            = new ConfigKey("audio.min.keep.mode");

    /**
     * INT with no allowed list, so any integer that ValueCasts accepts passes the converter
     * unchanged.
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey videoInitBitrate
            = new ConfigKey("video.init.bitrate");

    /**
     * 音乐模式QOS
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioMusicQos
            = new ConfigKey("audio.music.qos");

    /**
     * BOOL values are returned straight from ValueCasts.asBoolean; an allowed list would not be
     * checked for this type.
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey liveHdAudio60ms
            = new ConfigKey("live.hd.audio.60ms");

    /**
     * 回声过滤长度
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioAecFilterLen
            = new ConfigKey("audio.aec.filterlen");

    /**
     * 回声消除模式
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioAecMode
            = new ConfigKey("audio.aec.mode");

    // Keys that the engine, audio and video code read through ConfigStore.
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey arqMode = new ConfigKey("arq.mode");
    /**
     * Like the keys that follow, this has an explicit type and no values list, so the converter
     * checks only that the raw value can be cast to that type.
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey bweMode = new ConfigKey("bwe.mode");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioAgcMode = new ConfigKey("audio.agc.mode");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioFarAgcType = new ConfigKey("audio.far_agc.type");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioFarAgcMode = new ConfigKey("audio.far_agc.mode");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioRecordVolumeLevel = new ConfigKey("audio.record.volume.level");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioPlayoutVolumeLevel = new ConfigKey("audio.playout.volume.level");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioRecordBufferMs = new ConfigKey("audio.record.buffer.ms");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioStuck20ms = new ConfigKey("audio.stuck.20ms");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey audioStuck60ms = new ConfigKey("audio.stuck.60ms");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey videoStuck = new ConfigKey("video.stuck");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey avSyncMode = new ConfigKey("av.sync.mode");
    /**
     * For a BOOL key the parser receives whatever ValueCasts.asBoolean returns, null included.
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey crashCatchEnabled = new ConfigKey("crash.catch.enabled");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey videoHighEncodeUsage = new ConfigKey("video.encode.usage.high");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey videoReceiveStallThreshold = new ConfigKey("video.receive.stall.threshold");
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey videoDisableCamera2 = new ConfigKey("video.camera2.disable");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey videoEncodeAlignment = new ConfigKey("video.encode.alignment");
    /**
     * Integer-typed: a raw Integer 16 comes back as 16, while a value ValueCasts cannot turn into
     * an Integer is rejected with null.
     */
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey h264HwDecoderSliceHeight = new ConfigKey("video.h264.hw_decoder.slice_height");
    /**
     * Uses the annotation's default type and values, as videoDecoderPolicy and the hardware codec
     * name keys do, so those defaults decide how its value is converted.
     */
    @ConfigEntry
    public final static ConfigKey videoEncoderPolicy = new ConfigKey("video.encoder.policy");
    @ConfigEntry
    public final static ConfigKey videoDecoderPolicy = new ConfigKey("video.decoder.policy");
    @ConfigEntry(type = ValueType.INT)
    public final static ConfigKey videoMaxCodecSessions = new ConfigKey("video.codec.max_sessions");
    /**
     * BOOL, so as with the other BOOL keys no allowed list applies.
     */
    @ConfigEntry(type = ValueType.BOOL)
    public final static ConfigKey videoForceHwCodec = new ConfigKey("video.codec.force_hw");

    /**
     * Parser callback: given a key name and its raw parsed value, it returns the converted value
     * to keep, or null to reject it.
     */
    public final static ConfigParser.ValueFilter converter = new ConfigParser.ValueFilter() {
        @Override
        public final Object filter(String name, Object value) {
            // annotatedKeys is declared after this field and filled by the static block at the
            // end, so filter must not run during class initialization.
            if (!annotatedKeys.containsKey(name)) {
                // Names that have no annotated ConfigKey field are rejected.
                return null;
            }

            ConfigEntry content = annotatedKeys.get(name);
            // A null value has nothing to convert, so it is rejected as well.
            if (value == null || content == null) {
                return null;
            }

            ValueType mainType = content.type();
            // Only the list (IMA) and map (MA) branches read the fallback type, using it as the
            // element type.
            ValueType subType = content.fallbackType();
            // An empty array means any value of the right type is allowed. A non-empty one acts as
            // a whitelist, checked by each numeric branch and the string branch.
            String[] options = content.values();
            switch (mainType) {
                case INT: {
                    Integer i = ValueCasts.asInteger(value);
                    if (i != null) {
                        if (options.length == 0) {
                            return i;
                        }
                        // Options are parsed from their strings and compared numerically, so their
                        // order does not matter. For audioMode, which allows -2 to 3, a raw 2 is
                        // returned as 2, while 5 matches no option, breaks out and ends as null.
                        for (String option : options) {
                            if (Integer.parseInt(option) == i) {
                                return i;
                            }
                        }
                    }
                    break;
                }
                case LONG: {
                    Long l = ValueCasts.asLong(value);
                    if (l != null) {
                        if (options.length == 0) {
                            return l;
                        }
                        // Same whitelist check as INT, done with long values.
                        for (String option : options) {
                            if (Long.parseLong(option) == l) {
                                return l;
                            }
                        }
                    }
                    break;
                }
                case FLOAT: {
                    Float f = ValueCasts.asFloat(value);
                    if (f != null) {
                        if (options.length == 0) {
                            return f;
                        }
                        for (String option : options) {
                            // Exact float equality: 0.5 passes only if some option parses to
                            // exactly 0.5f.
                            if (Float.parseFloat(option) == f) {
                                return f;
                            }
                        }
                    }
                    break;
                }
                case DOUBLE: {
                    Double d = ValueCasts.asDouble(value);
                    if (d != null) {
                        if (options.length == 0) {
                            return d;
                        }
                        for (String option : options) {
                            if (Double.parseDouble(option) == d) {
                                return d;
                            }
                        }
                    }
                    break;
                }
                // Booleans skip the allowed list entirely.
                case BOOL: {
                    return ValueCasts.asBoolean(value);
                }
                case STRING: {
                    String s = ValueCasts.asString(value);
                    if (s != null) {
                        if (options.length == 0) {
                            return s;
                        }
                        for (String option : options) {
                            // String options compare with equals, so matching is case-sensitive:
                            // with options g711, ilbc and opus, "opus" passes and "OPUS" is
                            // rejected.
                            if (option.equals(s)) {
                                return s;
                            }
                        }
                    }
                    break;
                }
                case IMA: {
                    // Element conversion is left to ListConverter with the fallback type's type,
                    // and its result is returned as is.
                    return ListConverter.convert(subType.type, value);
                }
                case MA: {
                    // audioDecoderMimeBlacklist takes this branch, converted with STRING as its
                    // element type.
                    return MapConverter.convert(subType.type, value);
                }
                // Profile collections and JSON params both become maps, with a JSONObject turned
                // into a map by JsonUtils.toMap.
                case COLLECTION:
                case JSON: {
                    if (value instanceof JSONObject) {
                        return JsonUtils.toMap((JSONObject) value);
                    }
                    // Any other value, such as a JSON array or a string, yields an empty map
                    // instead of a rejection. These two types therefore never drop a non-null
                    // value.
                    return Collections.emptyMap();
                }
            }
            // Reached when a numeric or string branch found no acceptable value, or for a type
            // that has no branch.
            return null;
        }
    };

    public static Object getValue(String key, Object value) {
        // Runs the same conversion outside the parser, one key and value at a time.
        return converter.filter(key, value);
    }

    /**
     * Written only by the static block below and only read after that. It maps key names to their
     * annotations.
     */
    private final static HashMap<String, ConfigEntry> annotatedKeys = new HashMap<>();

    static {
        // Collects each static ConfigKey field that carries ConfigEntry, indexed by key name.
        // Unannotated keys are never convertible. If two fields share a name, the one read last
        // wins.
        for (Field field : ConfigKeys.class.getDeclaredFields()) {
            Class<?> type = field.getType();
            // Only fields of exactly ConfigKey type are indexed, which skips converter and this
            // map.
            if (type != ConfigKey.class) {
                continue;
            }

            ConfigEntry annotation = field.getAnnotation(ConfigEntry.class);
            if (annotation == null) {
                continue;
            }

            try {
                field.setAccessible(true);
                // Static fields are read with a null receiver.
                ConfigKey tmp = (ConfigKey) field.get(null);
                annotatedKeys.put(tmp.name, annotation);
            } catch (Exception e) {
                // A field that cannot be read is logged and left out, so converter rejects every
                // value for its key.
                e.printStackTrace();
            }
        }
    }
}
