/*
 * Chooses and builds voice codec settings. selectPayloadType picks a codec index, from compat
 * configuration when set or else from quality and device level, and createCodec turns index 2, 5
 * or 4 (G711, iLBC or Opus, going by the classes it builds) plus a packet size into a
 * CodecInstance with bitrate, FEC and complexity applied. The remaining static methods read and
 * write audio-processing flags by delegating to AudioEffectsPolicy.
 */
package com.netease.nrtc.voice.helper;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.utility.DeviceUtils;
import com.netease.nrtc.voice.codecs.CodecInstance;
import com.netease.nrtc.voice.codecs.G711Codec;
import com.netease.nrtc.voice.codecs.IlbcCodec;
import com.netease.nrtc.voice.codecs.OpusCodec;
import com.netease.nrtc.voice.device.AudioEffectsPolicy;

public final class VoiceCodecHelper {

    public static final int[] SAMPLE_RATES = {8000, 16000, 32000, 44100, 48000};
    public static final int[] CHANNEL_COUNTS = {1, 2};

    // 软件音频3A
    public static boolean isEchoCancelEnabled() {
        return AudioEffectsPolicy.isSoftwareAec();
    }

    public static boolean isNoiseSuppressEnabled() {
        return AudioEffectsPolicy.isSoftwareNs();
    }

    public static boolean isAgcEnabled() {
        return AudioEffectsPolicy.isSoftwareAgc();
    }

    public static void setEchoCancelEnabled(boolean enabled) {
        AudioEffectsPolicy.setSoftwareAec(enabled);
    }

    public static void setNoiseSuppressEnabled(boolean enabled) {
        AudioEffectsPolicy.setSoftwareNs(enabled);
    }

    public static void setAgcEnabled(boolean enabled) {
        AudioEffectsPolicy.setSoftwareAgc(enabled);
    }

    // 硬件音频3A
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isVadEnabled() {
        // Each pair in this group shares one AudioEffectsPolicy flag, e.g. setVadEnabled and
        // isVadEnabled both use the AEC flag, so a value set is read back by the matching getter.
        return AudioEffectsPolicy.isAecEnabled();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isHighPassFilterEnabled() {
        return AudioEffectsPolicy.isNsEnabled();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isDtxEnabled() {
        return AudioEffectsPolicy.isAgcEnabled();
    }

    public static void setHighPassFilterEnabled(boolean enabled) {
        AudioEffectsPolicy.setNsEnabled(enabled);
    }

    public static void setVadEnabled(boolean enabled) {
        AudioEffectsPolicy.setAecEnabled(enabled);
    }

    public static void setDtxEnabled(boolean enabled) {
        AudioEffectsPolicy.setAgcEnabled(enabled);
    }

    /**
     * A configured codec name overrides everything: "opus" gives 4, "ilbc" 5, "g711" 2, and any
     * other name -1. Otherwise high quality picks 5 on device levels 2 and 3, 2 on level 1, and 4
     * on any other level.
     */
    public static int selectPayloadType(boolean audioHighQuality) {
        if (CompatManager.isEnabled(ConfigKeys.audioCodec)) {
            switch ((String) CompatManager.getObject(ConfigKeys.audioCodec)) {
                case "opus":
                    return 4;
                case "ilbc":
                    return 5;
                case "g711":
                    return 2;
                default:
                    return -1;
            }
        }
        if (audioHighQuality) {
            switch (DeviceUtils.getLevel()) {
                case 3:
                case 2:
                    return 5;
                case 1:
                    return 2;
                default:
                    return 4;
            }
        } else {
            // Without high quality the result is parsed from a fixed digit string chosen by device
            // level: 25 for level 1, 52 for level 2, 452 otherwise.
            switch (DeviceUtils.getLevel()) {
                case 1:
                    return Integer.parseInt("25");
                case 2:
                    return Integer.parseInt("52");
                default:
                    return Integer.parseInt("452");
            }
        }
    }

    // 原样返回编码类型
    public static int convertCodecType(int codecType) {
        return codecType;
    }

    /**
     * Packet sizes are matched per codec. With a positive init_pack_size, G711 uses 30 ms up to 40
     * and 60 ms above; iLBC uses 30 ms up to 40 and IlbcCodec.create() above; Opus takes 20, 40 or
     * 60 exactly and otherwise uses 40 below 40 and 60 above, e.g. 30 gives 40 ms, 50 and 100 give
     * 60 ms.
     */
    public static CodecInstance createCodec(int idx, int init_pack_size, int max_bitrate,
                                            boolean audio_high_quality, boolean music_scene,
                                            boolean audio_redundancy) {
        CodecInstance inst = null;
        if (init_pack_size > 0) {
            if (idx == 2) {
                if (init_pack_size <= 40) {
                    inst = new G711Codec(30);
                } else {
                    inst = new G711Codec(60);
                }
            } else if (idx == 5) {
                if (init_pack_size <= 40) {
                    Trace.i("CodecILBCInst_J", "create codec 30ms");
                    inst = new IlbcCodec(30);
                } else {
                    inst = IlbcCodec.create();
                }
            } else if (idx == 4) {
                if (init_pack_size == 20) {
                    inst = OpusCodec.createOpus20Ms(audio_high_quality, music_scene);
                } else if (init_pack_size == 40) {
                    inst = OpusCodec.createOpus40Ms(audio_high_quality, music_scene);
                } else if (init_pack_size == 60) {
                    inst = OpusCodec.createOpus60Ms(audio_high_quality, music_scene);
                } else {
                    if (init_pack_size < 40) {
                        inst = OpusCodec.createOpus40Ms(audio_high_quality, music_scene);
                    } else {
                        inst = OpusCodec.createOpus60Ms(audio_high_quality, music_scene);
                    }
                }
            }
        } else {
            // With no positive packet size, defaults apply: G711 60 ms, iLBC create(), and Opus 20
            // ms for music or 60 ms otherwise.
            if (idx == 2) {
                Trace.i("CodecG711Inst_J", "create codec 60ms");
                inst = new G711Codec(60);
            } else if (idx == 5) {
                inst = IlbcCodec.create();
            } else if (idx == 4) {
                if (music_scene) {
                    inst = OpusCodec.createOpus20Ms(audio_high_quality, true);
                } else {
                    inst = OpusCodec.createOpus60Ms(audio_high_quality, false);
                }
            }
        }
        // Any index other than 2, 5 or 4 falls back to IlbcCodec.create().
        if (inst == null) {
            inst = IlbcCodec.create();
        }
        // 设置编码码率和开启优化,都属于通用配置
        inst.bitrate = max_bitrate;
        inst.fecEnabled = audio_redundancy;
        inst.enabled = true;
        // 设置编码复杂度
        switch (DeviceUtils.getLevel()) {
            case 1:
                inst.complexity = 0;
                break;
            case 2:
                inst.complexity = 1;
                break;
            case 3:
            case 4:
            case 5:
                inst.complexity = 3;
                break;
            default:
                inst.complexity = 5;
                break;
        }
        return inst;
    }

}
