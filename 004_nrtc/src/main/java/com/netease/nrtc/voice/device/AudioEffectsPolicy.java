/*
 * Decides, for echo cancellation, noise suppression and gain control, whether the platform audio
 * effect or a software implementation may be used. Static flags set through the synchronized
 * setters hold the caller's overrides. Each canUseHardware method combines those flags with the
 * platform effect list, the CompatManager device blacklists and a bitmask config value. Each
 * canUseSoftware method runs the matching hardware check first and then reads the same bitmask.
 * The platform effect list is fetched once and cached for all later lookups.
 */
package com.netease.nrtc.voice.device;

import android.annotation.TargetApi;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AudioEffect.Descriptor;
import android.os.Build;

import com.netease.nrtc.base.ApiLevel;
import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.ConfigKeys;

import java.util.UUID;

public final class AudioEffectsPolicy {
    /**
     * Implementation UUIDs that the hasXDescriptor checks compare against Descriptor.uuid,
     * alongside the effect type.
     */
    private static final UUID noiseSuppressorUuid = UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b");
    private static final UUID acousticEchoCancelerUuid = UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b");
    private static final UUID automaticGainControlUuid = UUID.fromString("aa8130e0-66fc-11e0-bad0-0002a5d5c51b");
    /**
     * Filled from AudioEffect.queryEffects() on the first lookup and reused afterwards; nothing
     * here resets it.
     */
    private static Descriptor[] effectDescriptors = null;
    /**
     * These overrides are read through the isXEnabled getters and default to true; a getter logs
     * only when its feature has been turned off.
     */
    private static boolean aecEnabled = true;
    private static boolean nsEnabled = true;
    private static boolean agcEnabled = true;
    private static boolean hardwareOnly = false;
    /**
     * When one of these is set, the matching canUseHardware check returns false before any config
     * lookup, and the software check then takes its "no hardware" branch.
     */
    private static boolean softwareAec = false;
    private static boolean softwareNs = false;
    private static boolean softwareAgc = false;

    public static synchronized void setAecEnabled(boolean enabled) {
        aecEnabled = enabled;
    }

    public static synchronized void setNsEnabled(boolean enabled) {
        nsEnabled = enabled;
    }

    public static synchronized void setAgcEnabled(boolean enabled) {
        agcEnabled = enabled;
    }

    /**
     * The debug line is written on every call while AEC is disabled, so frequent polling repeats
     * it.
     */
    public static synchronized boolean isAecEnabled() {
        if (!aecEnabled) {
            Trace.d("AudioEffectsPolicy", "Overriding default behavior; now disable AEC!");
        }

        return aecEnabled;
    }

    public static synchronized boolean isNsEnabled() {
        if (!nsEnabled) {
            Trace.d("AudioEffectsPolicy", "Overriding default behavior; now disable NS!");
        }

        return nsEnabled;
    }

    public static synchronized boolean isAgcEnabled() {
        if (!agcEnabled) {
            Trace.d("AudioEffectsPolicy", "Overriding default behavior; now disable AGC!");
        }

        return agcEnabled;
    }

    public static synchronized boolean isHardwareOnly() {
        return hardwareOnly;
    }

    public static synchronized void setSoftwareAgc(boolean softAgc) {
        softwareAgc = softAgc;
    }

    public static synchronized void setSoftwareAec(boolean softAec) {
        softwareAec = softAec;
    }

    public static synchronized void setSoftwareNs(boolean softNs) {
        softwareNs = softNs;
    }

    public static synchronized boolean isSoftwareAec() {
        if (softwareAec) {
            Trace.i("AudioEffectsPolicy", "Overriding default behavior; now using Software AEC!");
        }

        return softwareAec;
    }

    public static synchronized boolean isSoftwareNs() {
        if (softwareNs) {
            Trace.i("AudioEffectsPolicy", "Overriding default behavior; now using Software NS!");
        }

        return softwareNs;
    }

    public static synchronized boolean isSoftwareAgc() {
        if (softwareAgc) {
            Trace.i("AudioEffectsPolicy", "Overriding default behavior; now using Software AGC!");
        }

        return softwareAgc;
    }

    /**
     * Below API 16 these report false without querying the effect list at all.
     */
    public static boolean hasAecEffect() {
        return ApiLevel.isAtLeast(16) && hasEffect(AudioEffect.EFFECT_TYPE_AEC);
    }

    public static boolean hasNsEffect() {
        return ApiLevel.isAtLeast(16) && hasEffect(AudioEffect.EFFECT_TYPE_NS);
    }

    public static boolean hasAgcEffect() {
        return ApiLevel.isAtLeast(16) && hasEffect(AudioEffect.EFFECT_TYPE_AGC);
    }

    /**
     * Matches only a descriptor whose type is AGC and whose uuid equals automaticGainControlUuid;
     * an AGC effect with any other uuid does not count.
     */
    @TargetApi(18)
    private static boolean hasAgcDescriptor() {
        for (Descriptor descriptor : queryEffectDescriptors()) {
            if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_AGC)
                    && descriptor.uuid.equals(automaticGainControlUuid)) {
                return true;
            }
        }

        return false;
    }

    @TargetApi(18)
    private static boolean hasAecDescriptor() {
        for (Descriptor descriptor : queryEffectDescriptors()) {
            if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_AEC)
                    && descriptor.uuid.equals(acousticEchoCancelerUuid)) {
                return true;
            }
        }

        return false;
    }

    @TargetApi(18)
    private static boolean hasNsDescriptor() {
        for (Descriptor descriptor : queryEffectDescriptors()) {
            if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_NS)
                    && descriptor.uuid.equals(noiseSuppressorUuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when all of these hold: an AEC effect type is in the platform list, there
     * is no software override, the device is not blacklisted, no descriptor matches
     * acousticEchoCancelerUuid, and bit 4 is set in audioAecType.
     */
    public static boolean canUseHardwareAcousticEchoCanceler() {
        boolean ret = hasAecEffect() && !isSoftwareAec();
        if (ret) {
            boolean blackListEnabled = false;
            // The blacklist value is read only when its key is enabled; otherwise the device
            // counts as not blacklisted.
            if (CompatManager.isEnabled(ConfigKeys.hwAecBlacklist)) {
                blackListEnabled = CompatManager.getBoolean(ConfigKeys.hwAecBlacklist);
            }

            if (blackListEnabled) {
                Trace.e("AudioEffectsPolicy", Build.MODEL + " is blacklisted for HW AEC usage!");
            }

            // With fallback 4 the test gives 4 & 4 = 4 and passes; a configured 3 gives 3 & 4 = 0
            // and rules hardware out.
            ret = !blackListEnabled
                    && !hasAecDescriptor()
                    && (CompatManager.getInt(ConfigKeys.audioAecType, 4) & 4) != 0;
        }

        Trace.d("AudioEffectsPolicy", "canUseHardwareAcousticEchoCanceler: " + ret);
        return ret;
    }

    public static boolean canUseHardwareAutomaticGainControl() {
        boolean ret = hasAgcEffect() && !isSoftwareAgc();
        if (ret) {
            boolean blackListEnabled = false;
            if (CompatManager.isEnabled(ConfigKeys.hwAgcBlacklist)) {
                blackListEnabled = CompatManager.getBoolean(ConfigKeys.hwAgcBlacklist);
            }

            if (blackListEnabled) {
                Trace.e("AudioEffectsPolicy", Build.MODEL + " is blacklisted for HW AGC usage!");
            }

            // Unlike AEC and NS, the fallback here is 0, so 0 & 4 = 0 keeps hardware AGC off
            // unless the config sets bit 4 (for example 5 & 4 = 4).
            ret = !blackListEnabled
                    && !hasAgcDescriptor()
                    && (CompatManager.getInt(ConfigKeys.audioAgcType, 0) & 4) != 0;
        }

        Trace.d("AudioEffectsPolicy", "canUseHardwareAutomaticGainControl: " + ret);
        return ret;
    }

    public static boolean canUseHardwareNoiseSuppressor() {
        boolean ret = hasNsEffect() && !isSoftwareNs();
        if (ret) {
            boolean blackListEnabled = false;
            if (CompatManager.isEnabled(ConfigKeys.hwNsBlacklist)) {
                blackListEnabled = CompatManager.getBoolean(ConfigKeys.hwNsBlacklist);
            }

            if (blackListEnabled) {
                Trace.e("AudioEffectsPolicy", Build.MODEL + " is blacklisted for HW NS usage!");
            }

            ret = !blackListEnabled
                    && !hasNsDescriptor()
                    && (CompatManager.getInt(ConfigKeys.audioNsType, 4) & 4) != 0;
        }

        Trace.d("AudioEffectsPolicy", "canUseHardwareNoiseSuppressor: " + ret);
        return ret;
    }

    /**
     * Runs the hardware check first, which logs its own result as well. Without usable hardware,
     * any nonzero audioAecType enables software AEC (fallback 7). With usable hardware only bits 1
     * and 2 count, so a value of 4 gives 4 & 3 = 0 and returns false.
     */
    static boolean canUseSoftwareAcousticEchoCanceler() {
        boolean ret = false;
        if (!canUseHardwareAcousticEchoCanceler()) {
            ret = CompatManager.getInt(ConfigKeys.audioAecType, 7) != 0;
        } else {
            ret = (CompatManager.getInt(ConfigKeys.audioAecType, 3) & 3) != 0;
        }

        Trace.d("AudioEffectsPolicy", "canUseSoftwareAcousticEchoCanceler: " + ret);

        return ret;
    }

    static boolean canUseSoftwareAutomaticGainControl() {
        boolean ret = false;
        if (!canUseHardwareAutomaticGainControl()) {
            ret = CompatManager.getInt(ConfigKeys.audioAgcType, 5) != 0;
        } else {
            // With usable hardware only bit 1 matters: 5 & 1 = 1 enables software AGC, while 4 & 1
            // = 0 does not.
            ret = (CompatManager.getInt(ConfigKeys.audioAgcType, 1) & 1) != 0;
        }

        Trace.d("AudioEffectsPolicy", "canUseSoftwareAutomaticGainControl: " + ret);

        return ret;
    }

    static boolean canUseSoftwareNoiseSuppressor() {
        boolean ret = false;
        if (!canUseHardwareNoiseSuppressor()) {
            // Without usable hardware any nonzero audioNsType, including the fallback 5, enables
            // software NS.
            ret = CompatManager.getInt(ConfigKeys.audioNsType, 5) != 0;
        } else {
            ret = (CompatManager.getInt(ConfigKeys.audioNsType, 1) & 1) != 0;
        }

        Trace.d("AudioEffectsPolicy", "canUseSoftwareNoiseSuppressor: " + ret);

        return ret;
    }

    /**
     * Only the first call pays for the platform query; later calls return the same cached array.
     */
    private static Descriptor[] queryEffectDescriptors() {
        if (effectDescriptors != null) {
            return effectDescriptors;
        } else {
            effectDescriptors = AudioEffect.queryEffects();
            return effectDescriptors;
        }
    }

    /**
     * Matches on effect type only and ignores the implementation uuid; an empty list yields false.
     */
    private static boolean hasEffect(UUID effectType) {
        Descriptor[] effects = queryEffectDescriptors();

        if (ArrayUtils.isEmpty(effects)) {
            return false;
        } else {
            Descriptor[] descriptors = effects;
            int count = effects.length;

            for (int index = 0; index < count; ++index) {
                Descriptor e = descriptors[index];
                if (e.type.equals(effectType)) {
                    return true;
                }
            }

            return false;
        }
    }
}
