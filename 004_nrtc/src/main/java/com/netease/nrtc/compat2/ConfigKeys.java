package com.netease.nrtc.compat2;

import com.netease.nrtc.base.JsonUtils;
import com.netease.nrtc.compat.core.CompatSchema.ConfigAnnotation;
import com.netease.nrtc.compat.core.CompatSchema.ValueType;
import com.netease.nrtc.compat.ListConverter;
import com.netease.nrtc.compat.MapConverter;
import com.netease.nrtc.compat.ValueCasts;
import com.netease.nrtc.compat.parser.CompatParser;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Declares every compat key as an annotated static field. The annotations, gathered by the static
 * block, decide how raw values are converted and which values are accepted.
 */
public abstract class ConfigKeys {
    /**
     * A non-empty key name plus a flag. The flag marks multi-value keys, which the single-value
     * getters refuse.
     */
    public static class ConfigKey {
        public final String name;
        public final boolean collection;

        public ConfigKey(String key) {
            this(key, false);
        }

        public ConfigKey(String key, boolean collection) {
            if (key == null || key.length() == 0) {
                throw new IllegalArgumentException("Invalid key");
            }
            this.name = key;
            this.collection = collection;
        }

        /**
         * Only the name takes part in equality; the collection flag is ignored.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (other instanceof ConfigKey) {
                ConfigKey key = (ConfigKey) other;
                return name.equals(key.name);
            }
            return false;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * codec {g711,ilbc,opus}
     */
    @ConfigAnnotation(options = {"g711", "ilbc", "opus"})
    public final static ConfigKey audioCodec
            = new ConfigKey("audio.codec");

    /**
     * encoder {hw_h264,i420,openh264}
     */
    @ConfigAnnotation(options = {"hw_h264", "i420", "openh264"})
    public final static ConfigKey videoEncoder
            = new ConfigKey("video.encoder");

    /**
     * decoder {ffmpeg,hw_h264,i420,openh264}
     */
    @ConfigAnnotation(options = {"ffmpeg", "hw_h264", "i420", "openh264"})
    public final static ConfigKey videoDecoder
            = new ConfigKey("video.decoder");

    /**
     * turn server
     */
    @ConfigAnnotation
    public final static ConfigKey turnServer
            = new ConfigKey("net.server.turn");

    /**
     * proxy server
     */
    @ConfigAnnotation
    public final static ConfigKey proxyServer
            = new ConfigKey("net.server.proxy");

    /**
     * name
     */
    @ConfigAnnotation
    public final static ConfigKey h264HwEncoderName
            = new ConfigKey("video.h264.hw_encoder.name");

    /**
     * color(yuv)
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey h264HwEncoderYuvColor
            = new ConfigKey("video.h264.hw_encoder.yuv.color");

    /**
     * color(surface)
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey h264HwEncoderSurfaceColor
            = new ConfigKey("video.h264.hw_encoder.surface.color");

    /**
     * params
     */
    @ConfigAnnotation(type = ValueType.JSON)
    public final static ConfigKey h264HwEncoderParams
            = new ConfigKey("video.h264.hw_encoder.params");

    /**
     * name
     */
    @ConfigAnnotation
    public final static ConfigKey h265HwEncoderName
            = new ConfigKey("video.h265.hw_encoder.name");

    /**
     * color
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey h265HwEncoderColor
            = new ConfigKey("video.h265.hw_encoder.color");

    /**
     * params
     */
    @ConfigAnnotation(type = ValueType.JSON)
    public final static ConfigKey h265HwEncoderParams
            = new ConfigKey("video.h265.hw_encoder.params");

    /**
     * name
     */
    @ConfigAnnotation
    public final static ConfigKey h264HwDecoderName
            = new ConfigKey("video.h264.hw_decoder.name");

    /**
     * color
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey h264HwDecoderColor
            = new ConfigKey("video.h264.hw_decoder.color");

    /**
     * name
     */
    @ConfigAnnotation
    public final static ConfigKey h265HwDecoderName
            = new ConfigKey("video.h265.hw_decoder.name");

    /**
     * color
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey h265HwDecoderColor
            = new ConfigKey("video.h265.hw_decoder.color");

    /**
     * hw decoder texture output
     */
    @ConfigAnnotation(type = ValueType.BOOL)
    public final static ConfigKey hwDecoderTexture
            = new ConfigKey("video.hw_decoder.texture");

    /**
     * audio low latency
     */
    @ConfigAnnotation(type = ValueType.BOOL)
    public final static ConfigKey audioLowLatencyBlacklist
            = new ConfigKey("audio.low_latency.blacklist");

    /**
     * audio decoder mime
     */
    @ConfigAnnotation(type = ValueType.MA, subType = ValueType.STRING)
    public final static ConfigKey audioDecoderMimeBlacklist
            = new ConfigKey("audio.decoder.mime.blacklist");

    /**
     * hw agc
     */
    @ConfigAnnotation(type = ValueType.BOOL)
    public final static ConfigKey hwAgcBlacklist
            = new ConfigKey("audio.hw_agc.blacklist");

    /**
     * hw aec
     */
    @ConfigAnnotation(type = ValueType.BOOL)
    public final static ConfigKey hwAecBlacklist
            = new ConfigKey("audio.hw_aec.blacklist");

    /**
     * hw ns
     */
    @ConfigAnnotation(type = ValueType.BOOL)
    public final static ConfigKey hwNsBlacklist
            = new ConfigKey("audio.hw_ns.blacklist");

    /**
     * OpenSL ES
     */
    @ConfigAnnotation(type = ValueType.BOOL)
    public final static ConfigKey openslesBlacklist
            = new ConfigKey("audio.opensles.blacklist");

    /**
     * hw h264 encoder
     */
    @ConfigAnnotation(type = ValueType.BOOL)
    public final static ConfigKey hwEncoderH264Blacklist
            = new ConfigKey("video.hw_encoder.h264.blacklist");

    /**
     * hw h264 decoder
     */
    @ConfigAnnotation(type = ValueType.BOOL)
    public final static ConfigKey hwDecoderH264Blacklist
            = new ConfigKey("video.hw_decoder.h264.blacklist");

    /**
     * audio recorder source
     */
    @ConfigAnnotation(type = ValueType.INT, options = {"0", "1", "3", "2", "4", "5", "6", "7", "8", "9"})
    public final static ConfigKey audioRecorderSource
            = new ConfigKey("audio.recorder.source");

    /**
     * 媒体播放流类型
     */
    @ConfigAnnotation(type = ValueType.INT, options = {"0", "1", "2", "3", "4", "5"})
    public final static ConfigKey audioPlayoutStreamType
            = new ConfigKey("audio.playout.streamtype");

    /**
     * 音频采集播放模式
     */
    @ConfigAnnotation(type = ValueType.INT, options = {"-2", "-1", "0", "1", "2", "3"})
    public final static ConfigKey audioMode
            = new ConfigKey("audio.mode");

    /**
     * audio profile for music mode
     */
    @ConfigAnnotation(type = ValueType.COLLECTION)
    public final static ConfigKey audioProfileMusic
            = new ConfigKey("audio.profile.music", true);

    /**
     * audio profile for voip mode
     */
    @ConfigAnnotation(type = ValueType.COLLECTION)
    public final static ConfigKey audioProfileVoip
            = new ConfigKey("audio.profile.voip", true);

    /**
     * ns level
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioNsLevel
            = new ConfigKey("audio.ns.level");

    /**
     * aec type
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioAecType
            = new ConfigKey("audio.aec.type");

    /**
     * aec delay
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioAecDelay
            = new ConfigKey("audio.aec.delay");

    /**
     * agc type
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioAgcType
            = new ConfigKey("audio.agc.type");

    /**
     * ns type
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioNsType
            = new ConfigKey("audio.ns.type");

    /**
     * aec suppression
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioAecSuppression
            = new ConfigKey("audio.aec.suppression");

    /**
     * aec nonlinear
     */
    @ConfigAnnotation(type = ValueType.FLOAT)
    public final static ConfigKey audioAecNonlinear
            = new ConfigKey("audio.aec.nonlinear");

    /**
     * apm fix gain 1
     */
    @ConfigAnnotation(type = ValueType.FLOAT)
    public final static ConfigKey audioApmFixGain1
            = new ConfigKey("audio.apm.fixgain1");

    /**
     * apm fix gain 2
     */
    @ConfigAnnotation(type = ValueType.FLOAT)
    public final static ConfigKey audioApmFixGain2
            = new ConfigKey("audio.apm.fixgain2");

    /**
     * audio jitter type
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioJitterType = new ConfigKey("audio.jitter.type");

    // 关闭视频
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey videoTurnOff
            = new ConfigKey("video.turn.off");

    // 是否开启最小保活模式
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioMinKeepMode
            = new ConfigKey("audio.min.keep.mode");

    /**
     * INT with no options, so any integer that ValueCasts accepts is kept.
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey videoInitBitrate
            = new ConfigKey("video.init.bitrate");

    /**
     * 音乐模式QOS
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioMusicQos
            = new ConfigKey("audio.music.qos");

    /**
     * BOOL values ignore options and are returned exactly as ValueCasts.asBoolean gives them.
     */
    @ConfigAnnotation(type = ValueType.BOOL)
    public final static ConfigKey liveHdAudio60ms
            = new ConfigKey("live.hd.audio.60ms");

    /**
     * 回声过滤长度
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioAecFilterLen
            = new ConfigKey("audio.aec.filterlen");

    /**
     * 回声消除模式
     */
    @ConfigAnnotation(type = ValueType.INT)
    public final static ConfigKey audioAecMode
            = new ConfigKey("audio.aec.mode");

    /**
     * Returns the typed value, or null to reject it. Names absent from annotatedKeys, null values
     * and values outside the declared options are all rejected.
     */
    public final static CompatParser.CompatValueConverterBase converter = new CompatParser.CompatValueConverterBase() {
        @Override
        public final Object convert(String name, Object value) {
            // annotatedKeys is declared after this field and filled by the static block at the
            // end, so convert must not run during class initialization.
            if (!annotatedKeys.containsKey(name)) {
                return null;
            }

            ConfigAnnotation content = annotatedKeys.get(name);
            if (value == null || content == null) {
                return null;
            }

            ValueType mainType = content.type();
            ValueType subType = content.subType();
            String[] options = content.options();
            switch (mainType) {
                case INT: {
                    Integer i = ValueCasts.asInteger(value);
                    if (i != null) {
                        // With no options any parsed integer passes. Otherwise the value must
                        // equal one option, e.g. audioMode accepts -2 through 3, so 4 is rejected.
                        // The option order does not matter.
                        if (options.length == 0) {
                            return i;
                        }
                        for (String option : options) {
                            // Options are parsed on every call, so a non-numeric option string
                            // throws NumberFormatException here.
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
                            // Exact float equality: a value such as 0.1 passes only when it parses
                            // to the same float as the option.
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
                            if (option.equals(s)) {
                                return s;
                            }
                        }
                    }
                    break;
                }
                // List and map types convert their elements with the annotation's subType, e.g.
                // STRING for the mime blacklist.
                case IMA: {
                    return ListConverter.convert(subType.type, value);
                }
                case MA: {
                    return MapConverter.convert(subType.type, value);
                }
                // A JSONObject becomes a map. Any other value yields an empty map, not null, so it
                // is not rejected.
                case COLLECTION:
                case JSON: {
                    if (value instanceof JSONObject) {
                        return JsonUtils.toMap((JSONObject) value);
                    }
                    return Collections.emptyMap();
                }
            }
            // Reached by numeric and string values that failed to parse or matched no option.
            return null;
        }
    };

    public static Object getValue(String key, Object value) {
        return converter.convert(key, value);
    }

    private final static HashMap<String, ConfigAnnotation> annotatedKeys = new HashMap<>();

    static {
        // Collects each static ConfigKey field that carries ConfigAnnotation, indexed by key name.
        // Unannotated keys are never convertible. If two fields share a name, the one read last
        // wins.
        for (Field field : ConfigKeys.class.getDeclaredFields()) {
            Class<?> type = field.getType();
            if (type != ConfigKey.class) {
                continue;
            }

            ConfigAnnotation annotation = field.getAnnotation(ConfigAnnotation.class);
            if (annotation == null) {
                continue;
            }

            try {
                field.setAccessible(true);
                // Static fields, so no instance is needed. A failure is printed, and only that key
                // is skipped.
                ConfigKey tmp = (ConfigKey) field.get(null);
                annotatedKeys.put(tmp.name, annotation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
