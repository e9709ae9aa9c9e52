/*
 * Builds default compatibility values for the running device from its Build manufacturer, model
 * and board. It covers hardware echo-cancel, noise-suppression, gain and H.264 codec blacklists,
 * audio decoder MIME exclusions and an audio profile sub-map. Each entry is checked with
 * ConfigKeys.getValue and dropped if it fails, and the survivors are merged into the item's
 * defaults. Nothing appears in lookups until CompatManager.reload copies the defaults into the
 * live values.
 */
package com.netease.nrtc.compat.item;

import com.netease.nrtc.compat.CompatInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.compat.MapConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BuiltinCompatItem extends CompatItem {

    @SuppressWarnings("ConstantConditions")
    private static final String deviceKey = Build.MANUFACTURER + "#" + Build.BOARD + "#" + Build.MODEL;

    public BuiltinCompatItem(CompatInfo info) {
        super(info);

        Map<String, Object> builtin = new HashMap<>(16);

        // The manufacturer switch sets the base value, and the model switch below may only raise
        // it to true. A listed model is therefore blacklisted even when its manufacturer case set
        // false.
        switch (Build.MANUFACTURER) {
            case "samsung":
                builtin.put(ConfigKeys.hwAecBlacklist.name, false);
                break;
            default:
                builtin.put(ConfigKeys.hwAecBlacklist.name, true);
                break;
        }
        switch (Build.MODEL) {
            case "D6503":
            case "ONE A2005":
            case "MotoG3":
            case "Lenovo S860e":
                builtin.put(ConfigKeys.hwAecBlacklist.name, true);
                break;
        }

        // Same two-step pattern as the echo-cancel flag: a manufacturer default first, then listed
        // models forced to true.
        switch (Build.MANUFACTURER) {
            case "samsung":
                builtin.put(ConfigKeys.hwNsBlacklist.name, false);
                break;
            default:
                builtin.put(ConfigKeys.hwNsBlacklist.name, true);
                break;
        }
        switch (Build.MODEL) {
            case "Nexus 10":
            case "Nexus 9":
            case "ONE A2005":
            case "Lenovo S860e":
                builtin.put(ConfigKeys.hwNsBlacklist.name, true);
                break;
        }

        // Gain control has no per-device rule here, so it is always false.
        builtin.put(ConfigKeys.hwAgcBlacklist.name, false);

        // The codec blacklists default to false and are set to true only for the listed models.
        builtin.put(ConfigKeys.hwEncoderH264Blacklist.name, false);
        switch (Build.MODEL) {
            case "SAMSUNG-SGH-I337":
            case "Nexus 7":
            case "Nexus 4":
            case "MI 2S":
                builtin.put(ConfigKeys.hwEncoderH264Blacklist.name, true);
                break;
        }

        builtin.put(ConfigKeys.hwDecoderH264Blacklist.name, false);
        switch (Build.MODEL) {
            case "HTC 802t":
                builtin.put(ConfigKeys.hwDecoderH264Blacklist.name, true);
                break;
        }

        builtin.put(ConfigKeys.openslesBlacklist.name, false);

        // Excluded decoder MIME types are wrapped in a MapConverter with an include array and no
        // exclude array. No entry is written for devices that match neither switch.
        switch (Build.MODEL) {
            case "vivo X5V":
                builtin.put(ConfigKeys.audioDecoderMimeBlacklist.name, MapConverter.create(new String[]{"audio/x-ms-wma"}, null, String.class));
                break;
        }
        // This switch runs after the model switch, so a device matching both would end up with
        // this MIME list.
        switch (deviceKey) {
            case "HUAWEI#EVA-AL00#EVA-AL00":
                builtin.put(ConfigKeys.audioDecoderMimeBlacklist.name, MapConverter.create(new String[]{MediaFormat.MIMETYPE_AUDIO_FLAC}, null, String.class));
                break;
        }

        // Per-device audio settings are collected in a nested map that is stored as a single entry
        // under the VoIP audio profile key.
        Map<String, Object> audioProfileConfig = new HashMap<>();

        // The do-while(false) block lets each break skip the remaining checks once a device has
        // matched and audioMode is set to 2. The value is the same on every path, so only one
        // assignment happens.
        do {
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                if (Build.MODEL.equalsIgnoreCase("MI 3C")) {
                    audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                    break;
                }
                if (Build.MODEL.equalsIgnoreCase("MI 5")) {
                    audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                    break;
                }
            }

            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                if (Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010")) {
                    audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                    break;
                }
                if (Build.MODEL.equalsIgnoreCase("HUAWEI A199")) {
                    audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                    break;
                }
            }

            if (Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) {
                if (Build.MODEL.equalsIgnoreCase("Lenovo K910e")) {
                    audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                    break;
                }
                if (Build.MODEL.equalsIgnoreCase("Lenovo S860e")) {
                    audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                    break;
                }
                if (Build.MODEL.equalsIgnoreCase("Lenovo A750e")) {
                    audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                    break;
                }
            }

            if (Build.MANUFACTURER.equalsIgnoreCase("YuLong") && Build.MODEL.equals("9070")) {
                audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                break;
            }

            if (Build.MODEL.equals("SM701")) {
                audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                break;
            }

            if (Build.MODEL.equalsIgnoreCase("A0001")) {
                audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                break;
            }

            if (Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.equalsIgnoreCase("XT1053") || Build.MODEL.equalsIgnoreCase("XT1060")) {
                audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                break;
            }

            if (Build.MANUFACTURER.equalsIgnoreCase("Sony") && Build.MODEL.equalsIgnoreCase("L39h")) {
                audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
                break;
            }

            if (Build.MANUFACTURER.equalsIgnoreCase("Meizu") && Build.MODEL.equalsIgnoreCase("MX4 Pro")) {
                audioProfileConfig.put(ConfigKeys.audioMode.name, 2);
            }

        } while (false);

        // Second block of the same kind, which only sets the recorder source to the platform
        // DEFAULT for the two matching devices.
        do {
            if (Build.MODEL.equals("ROB6_QW")) {
                audioProfileConfig.put(ConfigKeys.audioRecorderSource.name, MediaRecorder.AudioSource.DEFAULT);
                break;
            }
            if (Build.MANUFACTURER.equalsIgnoreCase("HTC") && Build.MODEL.equalsIgnoreCase("HTC_D820u")) {
                audioProfileConfig.put(ConfigKeys.audioRecorderSource.name, MediaRecorder.AudioSource.DEFAULT);
            }
        } while (false);

        // The profile map is stored even when empty, so this key is always present before
        // verification.
        builtin.put(ConfigKeys.audioProfileVoip.name, audioProfileConfig);

        // Entries that ConfigKeys.getValue rejects for their key, by returning null, are removed
        // through the iterator so the map can be changed safely while it is walked.
        Iterator<Map.Entry<String, Object>> iterator = builtin.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (ConfigKeys.getValue(entry.getKey(), entry.getValue()) == null) {
                Trace.warn("BuiltinCompatItem", "verify fails, discard by key -> " + entry.getKey());
                iterator.remove();
            }
        }

        // The result goes into defaults, not extras.
        merge(builtin, false);
    }
}
