/*
 * Builds this device's default engine settings from its Build fields, once, from the constructor.
 * Each top-level helper writes one blacklist flag, or a decoder MIME exclusion list when a device
 * rule matches. Two more helpers fill a nested voip map that is stored under voipProfile. Entries
 * that ConfigKeys.resolve maps to null are dropped, and the rest go into the inherited defaults,
 * so getItem sees them only after reload.
 */
package com.netease.nrtc.compat;

import android.media.MediaRecorder;
import android.os.Build;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.config.ConfigKeys;
import com.netease.nrtc.config.compat.ExcludeList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BuiltinCompat extends CompatItem {

    /**
     * Manufacturer, board and model joined with '#', computed once at class load; applyCodecs
     * compares the whole string, so all three parts must match exactly, case included.
     */
    private static final String deviceKey = Build.MANUFACTURER + "#" + Build.BOARD + "#" + Build.MODEL;

    public BuiltinCompat(CompatInfo info) {
        super(info);
        initCompat();
    }

    /**
     * Calling this again only rewrites the same default keys with the same values, since addItems
     * overwrites by key.
     */
    public void initCompat() {
        // 1st: set default engine configs
        Map<String, Object> config = new HashMap<>(16);
        applyHwAecBlacklist(config);
        applyHwNsBlacklist(config);
        applyHwAgcBlacklist(config);
        applyHwEncoderBlacklist(config);
        applyHwDecoderBlacklist(config);
        applyOpenslesBlacklist(config);
        applyCodecs(config);

        // 2nd: set voip internal configs
        Map<String, Object> voipConfig = new HashMap<>();
        // Kept in a separate map: when no device rule matches it stays empty but is still stored
        // below.
        applyDeviceWorkarounds(voipConfig);
        applyRecorderSource(voipConfig);
        // The nested map is one value, so validation keeps or drops the whole voip profile
        // together.
        config.put(ConfigKeys.voipProfile.name, voipConfig);

        // 3rd: validate all items before store
        Iterator<Map.Entry<String, Object>> iterator = config.entrySet().iterator();
        Map.Entry<String, Object> item;
        // Removal goes through the iterator because removing directly from the HashMap during this
        // loop would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            item = iterator.next();
            // Only a null result drops an entry; a non-null result is ignored and the original
            // value is kept.
            if (ConfigKeys.resolve(item.getKey(), item.getValue()) == null) {
                Trace.warn("BuiltinCompatItem", "verify fails, discard by key -> " + item.getKey());
                iterator.remove();
            }
        }

        // false sends the table to defaults, so reload applies it whether or not gray mode is on.
        addItems(config, false);
    }

    /**
     * The String switch is case-sensitive, so only an exact match on the listed manufacturer
     * yields false and every other device yields true. The model switch runs afterwards, so a
     * listed model ends at true even on that manufacturer: false is written first, then true
     * replaces it.
     */
    private static void applyHwAecBlacklist(Map<String, Object> config) {
        switch (Build.MANUFACTURER) {
            case "samsung":
                config.put(ConfigKeys.hwAecBlacklist.name, false);
                break;
            default:
                config.put(ConfigKeys.hwAecBlacklist.name, true);
                break;
        }
        switch (Build.MODEL) {
            case "D6503":
            case "ONE A2005":
            case "MotoG3":
            case "Lenovo S860e":
                config.put(ConfigKeys.hwAecBlacklist.name, true);
                break;
            default:
                break;
        }
    }

    /**
     * Same two-stage rule as applyHwAecBlacklist with its own model list: the manufacturer sets
     * the base value and a listed model forces true.
     */
    private static void applyHwNsBlacklist(Map<String, Object> config) {
        switch (Build.MANUFACTURER) {
            case "samsung":
                config.put(ConfigKeys.hwNsBlacklist.name, false);
                break;
            default:
                config.put(ConfigKeys.hwNsBlacklist.name, true);
                break;
        }
        switch (Build.MODEL) {
            case "Nexus 10":
            case "Nexus 9":
            case "ONE A2005":
            case "Lenovo S860e":
                config.put(ConfigKeys.hwNsBlacklist.name, true);
                break;
            default:
                break;
        }
    }

    private static void applyHwAgcBlacklist(Map<String, Object> config) {
        config.put(ConfigKeys.hwAgcBlacklist.name, false);
    }

    /**
     * Only the two matched models get a recorderSource entry; for every other device the key is
     * left out of the voip map. The first test is case-sensitive, the second ignores case.
     */
    private static void applyRecorderSource(Map<String, Object> config) {
        if (Build.MODEL.equals("ROB6_QW")) {
            config.put(ConfigKeys.recorderSource.name, MediaRecorder.AudioSource.DEFAULT);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("HTC") && Build.MODEL.equalsIgnoreCase("HTC_D820u")) {
            config.put(ConfigKeys.recorderSource.name, MediaRecorder.AudioSource.DEFAULT);
        }
    }

    private static void applyHwEncoderBlacklist(Map<String, Object> config) {
        // default is ok for everyone
        config.put(ConfigKeys.hwEncoderH264Blacklist.name, false);
        // Only these exact, case-sensitive model strings flip the flag to true.
        switch (Build.MODEL) {
            case "SAMSUNG-SGH-I337":
            case "Nexus 7":
            case "Nexus 4":
            case "MI 2S":
                config.put(ConfigKeys.hwEncoderH264Blacklist.name, true);
                break;
            default:
                break;
        }
    }

    private static void applyHwDecoderBlacklist(Map<String, Object> config) {
        config.put(ConfigKeys.hwDecoderH264Blacklist.name, false);
        switch (Build.MODEL) {
            case "HTC 802t":
                config.put(ConfigKeys.hwDecoderH264Blacklist.name, true);
                break;
            default:
                break;
        }
    }

    private static void applyOpenslesBlacklist(Map<String, Object> config) {
        // default is ok for everyone
        config.put(ConfigKeys.openslesBlacklist.name, false);
    }

    /**
     * decoderMimeBlacklist is written only when a rule matches, otherwise the key is absent. The
     * two rules need different model strings, so at most one list is written.
     */
    private static void applyCodecs(Map<String, Object> config) {
        switch (Build.MODEL) {
            case "vivo X5V":
                config.put(ConfigKeys.decoderMimeBlacklist.name, ExcludeList.create(new String[]{
                        "audio/x-ms-wma"
                }, null, String.class));
                break;
            default:
                break;
        }
        // Matches the full manufacturer#board#model string, so the same model on another board is
        // not caught.
        switch (deviceKey) {
            case "HUAWEI#EVA-AL00#EVA-AL00":
                config.put(ConfigKeys.decoderMimeBlacklist.name, ExcludeList.create(new String[]{
                        "audio/flac"
                }, null, String.class));
                break;
            default:
                break;
        }
    }

    /**
     * Every rule writes the same audioMode value, and each return only skips the remaining checks;
     * with no match the key is absent. Manufacturer tests ignore case, while the equals model
     * tests are case-sensitive.
     */
    private static void applyDeviceWorkarounds(Map<String, Object> config) {
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            if (Build.MODEL.equalsIgnoreCase("MI 3C")) {
                config.put(ConfigKeys.audioMode.name, 2);
                return;
            } else if (Build.MODEL.equalsIgnoreCase("MI 5")) {
                config.put(ConfigKeys.audioMode.name, 2);
                return;
            }
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            if (Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010")) {
                config.put(ConfigKeys.audioMode.name, 2);
                return;
            } else if (Build.MODEL.equalsIgnoreCase("HUAWEI A199")) {
                config.put(ConfigKeys.audioMode.name, 2);
                return;
            }
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) {
            if (Build.MODEL.equalsIgnoreCase("Lenovo K910e")) {
                config.put(ConfigKeys.audioMode.name, 2);
                return;
            } else if (Build.MODEL.equalsIgnoreCase("Lenovo S860e")) {
                config.put(ConfigKeys.audioMode.name, 2);
                return;
            } else if (Build.MODEL.equalsIgnoreCase("Lenovo A750e")) {
                config.put(ConfigKeys.audioMode.name, 2);
                return;
            }
        }
        // From here the rules are an else-if chain, and the model-only rules match any
        // manufacturer.
        if (Build.MANUFACTURER.equalsIgnoreCase("YuLong") && Build.MODEL.equals("9070")) {
            config.put(ConfigKeys.audioMode.name, 2);
        } else if (Build.MODEL.equals("SM701")) {
            config.put(ConfigKeys.audioMode.name, 2);
        } else if (Build.MODEL.equalsIgnoreCase("A0001")) {
            config.put(ConfigKeys.audioMode.name, 2);
        } else if (Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.equalsIgnoreCase("XT1053") || Build.MODEL.equalsIgnoreCase("XT1060")) {
            config.put(ConfigKeys.audioMode.name, 2);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Sony") && Build.MODEL.equalsIgnoreCase("L39h")) {
            config.put(ConfigKeys.audioMode.name, 2);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Meizu") && Build.MODEL.equalsIgnoreCase("MX4 Pro")) {
            config.put(ConfigKeys.audioMode.name, 2);
        }
    }

}
