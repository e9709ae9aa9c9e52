/*
 * Declares the named configuration keys and, for each one, the rule that turns a raw setting into
 * a typed value. Each key is a public static Key field whose ConfigEntry annotation gives a target
 * type, an optional list of allowed values and a fallback type. At class load, a static block
 * scans these fields by reflection and records each key name with its annotation in a map. resolve
 * and the public resolver look a name up in that map and pass the raw value to
 * ConfigValues.convert; a name with no entry returns null.
 */
package com.netease.nrtc.config;

import com.netease.nrtc.config.compat.ConfigValues;
import com.netease.nrtc.config.compat.ConfigValues.ConfigEntry;
import com.netease.nrtc.config.compat.ConfigValues.ValueType;
import com.netease.nrtc.config.parser.CompatParser;

import java.lang.reflect.Field;
import java.util.HashMap;

public abstract class ConfigKeys {
    /**
     * Identifies a setting by its dotted name; isCollection marks keys whose value is a group of
     * entries, and here only the two audio profile keys set it.
     */
    public static class Key {
        public final String name;
        public final boolean isCollection;

        public Key(String name) {
            this(name, false);
        }

        /**
         * Throws IllegalArgumentException for a null or empty name, so every Key has a usable name
         * for equals, hashCode and the lookup map.
         */
        public Key(String name, boolean isCollection) {
            if (name != null && name.length() != 0) {
                this.name = name;
                this.isCollection = isCollection;
                return;
            }
            throw new IllegalArgumentException("Invalid key");
        }

        /**
         * Equality and hash use only the name, so two keys with the same name but different
         * isCollection flags count as equal in sets and maps.
         */
        public boolean equals(Object obj) {
            return obj == this || ((obj instanceof Key) && this.name.equals(((Key) obj).name));
        }

        public int hashCode() {
            return this.name.hashCode();
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Maps each key name to its annotation. It is declared above the key fields so that it already
     * exists when the static block fills it, because static initializers run in textual order.
     */
    private static final HashMap<String, ConfigEntry> annotatedKeys = new HashMap<>();
    /**
     * values lists the only strings accepted for this key; any other codec name converts to null.
     */
    @ConfigEntry(values = {"g711", "ilbc", "opus"})
    public static final Key audioCodec = new Key("audio.codec");
    @ConfigEntry public static final Key proxyServer = new Key("net.server.proxy");
    @ConfigEntry public static final Key turnServer = new Key("net.server.turn");
    @ConfigEntry(values = {"hw_h264", "i420", "openh264"}) public static final Key videoEncoder = new Key("video.encoder");
    @ConfigEntry(values = {"ffmpeg", "hw_h264", "i420", "openh264"}) public static final Key videoDecoder = new Key("video.decoder");
    @ConfigEntry public static final Key h264HwEncoderName = new Key("video.h264.hw_encoder.name");
    @ConfigEntry(type = ValueType.INT) public static final Key h264HwEncoderYuvColor = new Key("video.h264.hw_encoder.yuv.color");
    @ConfigEntry(type = ValueType.INT) public static final Key h264HwEncoderSurfaceColor = new Key("video.h264.hw_encoder.surface.color");
    @ConfigEntry(type = ValueType.JSON) public static final Key h264HwEncoderParams = new Key("video.h264.hw_encoder.params");
    @ConfigEntry public static final Key h265HwEncoderName = new Key("video.h265.hw_encoder.name");
    @ConfigEntry(type = ValueType.INT) public static final Key h265HwEncoderColor = new Key("video.h265.hw_encoder.color");
    @ConfigEntry(type = ValueType.JSON) public static final Key h265HwEncoderParams = new Key("video.h265.hw_encoder.params");
    @ConfigEntry public static final Key h264HwDecoderName = new Key("video.h264.hw_decoder.name");
    @ConfigEntry(type = ValueType.INT) public static final Key h264HwDecoderColor = new Key("video.h264.hw_decoder.color");
    @ConfigEntry public static final Key h265HwDecoderName = new Key("video.h265.hw_decoder.name");
    @ConfigEntry(type = ValueType.INT) public static final Key h265HwDecoderColor = new Key("video.h265.hw_decoder.color");
    @ConfigEntry(type = ValueType.BOOL) public static final Key hwDecoderTexture = new Key("video.hw_decoder.texture");
    @ConfigEntry(type = ValueType.BOOL) public static final Key lowLatencyBlacklist = new Key("audio.low_latency.blacklist");
    /**
     * MA passes the fallbackType's class to MapConverter. For the scalar types here, the fallback
     * is never read.
     */
    @ConfigEntry(type = ValueType.MA, fallbackType = ValueType.STRING) public static final Key decoderMimeBlacklist = new Key("audio.decoder.mime.blacklist");
    @ConfigEntry(type = ValueType.BOOL) public static final Key hwAgcBlacklist = new Key("audio.hw_agc.blacklist");
    @ConfigEntry(type = ValueType.BOOL) public static final Key hwAecBlacklist = new Key("audio.hw_aec.blacklist");
    @ConfigEntry(type = ValueType.BOOL) public static final Key hwNsBlacklist = new Key("audio.hw_ns.blacklist");
    @ConfigEntry(type = ValueType.BOOL) public static final Key openslesBlacklist = new Key("audio.opensles.blacklist");
    @ConfigEntry(type = ValueType.BOOL) public static final Key hwEncoderH264Blacklist = new Key("video.hw_encoder.h264.blacklist");
    @ConfigEntry(type = ValueType.BOOL) public static final Key hwDecoderH264Blacklist = new Key("video.hw_decoder.h264.blacklist");
    /**
     * The allowed list is checked for membership only, so its order does not matter: a value that
     * casts to 9 converts to 9, while 10 converts to null.
     */
    @ConfigEntry(type = ValueType.INT, values = {"0", "1", "3", "2", "4", "5", "6", "7", "8", "9"}) public static final Key recorderSource = new Key("audio.recorder.source");
    @ConfigEntry(type = ValueType.INT, values = {"0", "1", "2", "3", "4", "5"}) public static final Key playoutStreamType = new Key("audio.playout.streamtype");
    @ConfigEntry(type = ValueType.INT, values = {"-2", "-1", "0", "1", "2", "3"}) public static final Key audioMode = new Key("audio.mode");
    /**
     * COLLECTION values become a map only when the raw value is a JSONObject; any other value
     * yields an empty map.
     */
    @ConfigEntry(type = ValueType.COLLECTION) public static final Key musicProfile = new Key("audio.profile.music", true);
    @ConfigEntry(type = ValueType.COLLECTION) public static final Key voipProfile = new Key("audio.profile.voip", true);
    @ConfigEntry(type = ValueType.INT) public static final Key nsLevel = new Key("audio.ns.level");
    @ConfigEntry(type = ValueType.INT) public static final Key aecType = new Key("audio.aec.type");
    @ConfigEntry(type = ValueType.INT) public static final Key aecDelay = new Key("audio.aec.delay");
    @ConfigEntry(type = ValueType.INT) public static final Key agcType = new Key("audio.agc.type");
    @ConfigEntry(type = ValueType.INT) public static final Key nsType = new Key("audio.ns.type");
    @ConfigEntry(type = ValueType.INT) public static final Key aecSuppression = new Key("audio.aec.suppression");
    @ConfigEntry(type = ValueType.FLOAT) public static final Key aecNonlinear = new Key("audio.aec.nonlinear");
    @ConfigEntry(type = ValueType.FLOAT) public static final Key apmFixGain1 = new Key("audio.apm.fixgain1");
    @ConfigEntry(type = ValueType.FLOAT) public static final Key apmFixGain2 = new Key("audio.apm.fixgain2");
    @ConfigEntry(type = ValueType.INT) public static final Key jitterType = new Key("audio.jitter.type");
    @ConfigEntry(type = ValueType.INT) public static final Key videoTurnOff = new Key("video.turn.off");
    @ConfigEntry(type = ValueType.INT) public static final Key minKeepMode = new Key("audio.min.keep.mode");
    @ConfigEntry(type = ValueType.INT) public static final Key videoInitBitrate = new Key("video.init.bitrate");
    @ConfigEntry(type = ValueType.INT) public static final Key musicQos = new Key("audio.music.qos");
    @ConfigEntry(type = ValueType.BOOL) public static final Key hdAudio60ms = new Key("live.hd.audio.60ms");
    @ConfigEntry(type = ValueType.INT) public static final Key aecFilterLen = new Key("audio.aec.filterlen");
    @ConfigEntry(type = ValueType.INT) public static final Key aecMode = new Key("audio.aec.mode");
    @ConfigEntry(type = ValueType.INT) public static final Key arqMode = new Key("arq.mode");
    // Index every annotated key by its name so raw values can be converted later.
    static {
        for (Field field : ConfigKeys.class.getDeclaredFields()) {
            if (field.getType() == Key.class) {
                final ConfigEntry annotation = field.getAnnotation(ConfigEntry.class);
                if (annotation != null) {
                    try {
                        field.setAccessible(true);
                        // The fields are static, so get takes null as the instance. A later field
                        // with the same name would overwrite the earlier annotation in the map.
                        ConfigKeys.annotatedKeys.put(((Key) field.get(null)).name, annotation);
                    } catch (Exception e) {
                        // A failure is only printed, and the key is left out of the map, so it
                        // later resolves to null.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Delegates to the shared resolver. Returns null for a name with no annotated key, or when the
     * value fails the key's conversion rule.
     */
    public static Object resolve(final String key, final Object value) {
        return ConfigKeys.resolver.resolve(key, value);
    }

    /**
     * Exposed as a CompatParser.Resolver so that a parser can convert values by key name. It is
     * assigned after the static block, which does not use it.
     */
    public static final CompatParser.Resolver resolver = new CompatParser.Resolver() {
        @Override
        public Object resolve(String key, Object value) {
            // Example: "audio.aec.nonlinear" finds a FLOAT entry with no allowed list, so the
            // value comes back as a Float, or as null if it cannot be cast. An unknown name such
            // as "foo" returns null without any conversion.
            if (ConfigKeys.annotatedKeys.containsKey(key)) {
                return ConfigValues.convert(value, ConfigKeys.annotatedKeys.get(key));
            }
            return null;
        }
    };
}
