/*
 * Process-wide static policy that decides whether capture uses the platform's AEC, NS and AGC
 * effects or the library's software versions. It combines caller flags with per-device values read
 * from ConfigStore and with the effect descriptors the platform reports. Caller-flag setters and
 * getters are synchronized on the class, while the capability checks read ConfigStore and the
 * lazily queried descriptor array on every call. canUseHardwareAec, canUseHardwareNs and
 * canUseHardwareAgc require platform support, no software override, no blacklist entry, no
 * descriptor with the fixed UUID, and a policy value with bit 4 set. canUseSoftwareAec,
 * canUseSoftwareNs and canUseSoftwareAgc first evaluate the hardware decision and then pick which
 * policy test applies.
 */
package com.netease.nrtc.voice.device;

import android.annotation.TargetApi;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.netease.nrtc.compat.ConfigKey;
import com.netease.nrtc.compat.ConfigStore;
import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.Trace;

import java.util.UUID;

public class AudioEffectsPolicy {
    /**
     * Fixed effect UUIDs: hasAecEffect, hasNsEffect and hasAgcEffect match a descriptor only when
     * both its type and its uuid equal these.
     */
    private static final UUID aecUuid = UUID
            .fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b");
    private static final UUID nsUuid = UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b");
    private static final UUID agcUuid = UUID.fromString("aa8130e0-66fc-11e0-bad0-0002a5d5c51b");
    /**
     * Filled by the first getDescriptors call and then reused for the rest of the process, so
     * effects registered later are not seen.
     */
    private static AudioEffect.Descriptor[] descriptors = null;

    private static boolean aecDefaultEnabled  = true;
    private static boolean nsDefaultEnabled   = true;
    private static boolean agcDefaultEnabled  = true;

    /**
     * farAgcOverridden turns true on the first setFarAgcEnabled call and nothing in this class
     * resets it, so callers can tell an explicit false apart from the untouched default.
     */
    private static boolean farAgcEnabled = false;
    private static boolean farAgcOverridden = false;

    /**
     * Both modes stay -1 until the matching setter runs; getAgcModeByCompat and
     * getFarAgcModeByCompat read separate ConfigStore values and do not consult these.
     */
    private static int agcMode = -1;
    private static int farAgcMode = -1;

    /**
     * Switches of the software processing that AudioDeviceConfig hands through; all on by default.
     */
    private static boolean vadEnabled = true;
    private static boolean ansEnabled = true;
    private static boolean agcDigitalEnabled = true;
    private static boolean highPassEnabled = true;

    private static boolean hardwareAecOverride = false;
    /**
     * Setting any software override to true forces the matching canUseHardware check to false,
     * which in turn sends the matching canUseSoftware check to its compat branch.
     */
    private static boolean softwareAecOverride = false;
    private static boolean softwareNsOverride = false;
    private static boolean softwareAgcOverride = false;

    public static synchronized void setAecDefaultEnabled(boolean enabled) {
        aecDefaultEnabled = enabled;
    }

    public static synchronized void setNsDefaultEnabled(boolean enabled) {
        nsDefaultEnabled = enabled;
    }

    public static synchronized void setAgcDefaultEnabled(boolean enabled) {
        agcDefaultEnabled = enabled;
    }

    /**
     * Logs at debug level only when the default has been turned off, then returns the flag
     * unchanged; the NS and AGC getters below behave the same way.
     */
    public static synchronized boolean isAecDefaultEnabled() {
        if(!aecDefaultEnabled){
            Trace.logDebug("AudioEffectsPolicy", "Overriding default behavior; now disable AEC!");
        }
        return aecDefaultEnabled;
    }

    public static synchronized void setFarAgcEnabled(boolean enabled) {
        // Set together with the value so that isFarAgcOverridden reports true even when the caller
        // passes false.
        farAgcOverridden = true;
        farAgcEnabled = enabled;
        Trace.logInfo("AudioEffectsPolicy", "user override far agc  , enable = " + enabled );
    }

    public static synchronized void setAgcMode(int mode) {
        agcMode = mode;
        Trace.logInfo("AudioEffectsPolicy", "user override agc mode , mode = " + mode);
    }

    public static synchronized void setFarAgcMode(int mode) {
        farAgcMode = mode;
        Trace.logInfo("AudioEffectsPolicy", "user override far agc mode , mode = " + mode);
    }

    public static synchronized boolean isNsDefaultEnabled() {
        if (!nsDefaultEnabled) {
            Trace.logDebug("AudioEffectsPolicy", "Overriding default behavior; now disable NS!");
        }
        return nsDefaultEnabled;
    }

    public static synchronized boolean isAgcDefaultEnabled() {
        if (!agcDefaultEnabled) {
            Trace.logDebug("AudioEffectsPolicy", "Overriding default behavior; now disable AGC!");
        }
        return agcDefaultEnabled;
    }

    static synchronized boolean isFarAgcEnabled() { return farAgcEnabled; }

    static synchronized boolean isFarAgcOverridden() { return farAgcOverridden; }

    public static synchronized int getAgcMode() { return agcMode; }

    public static synchronized int getFarAgcMode() { return farAgcMode; }

    public static synchronized boolean isVadEnabled() { return vadEnabled; }

    public static synchronized void setVadEnabled(boolean enabled) { vadEnabled = enabled; }

    public static synchronized boolean isAnsEnabled() { return ansEnabled; }

    public static synchronized void setAnsEnabled(boolean enabled) { ansEnabled = enabled; }

    public static synchronized boolean isAgcDigitalEnabled() { return agcDigitalEnabled; }

    public static synchronized void setAgcDigitalEnabled(boolean enabled) { agcDigitalEnabled = enabled; }

    public static synchronized void setHighPassEnabled(boolean enabled) { highPassEnabled = enabled; }

    public static synchronized boolean getHardwareAecOverride() {
        return hardwareAecOverride;
    }

    public static synchronized void setSoftwareAgcOverride(boolean enabled) {
        softwareAgcOverride = enabled;
    }

    public static synchronized void setSoftwareAecOverride(boolean enabled) {
        softwareAecOverride = enabled;
    }

    public static synchronized void setSoftwareNsOverride(boolean enabled) {
        softwareNsOverride = enabled;
    }

    /**
     * Logs at info level on every call while the override is on, so repeated policy checks repeat
     * the message.
     */
    public static synchronized boolean isSoftwareAecOverride() {
        if (softwareAecOverride) {
            Trace.logInfo("AudioEffectsPolicy", "Overriding default behavior; now using Software AEC!");
        }
        return softwareAecOverride;
    }

    public static synchronized boolean isSoftwareNsOverride() {
        if (softwareNsOverride) {
            Trace.logInfo("AudioEffectsPolicy", "Overriding default behavior; now using Software NS!");
        }
        return softwareNsOverride;
    }

    public static synchronized boolean isSoftwareAgcOverride() {
        if (softwareAgcOverride) {
            Trace.logInfo("AudioEffectsPolicy", "Overriding default behavior; now using Software AGC!");
        }
        return softwareAgcOverride;
    }

    /**
     * Needs only some descriptor of the AEC type, with any UUID, on Jelly Bean or later as
     * DeviceUtils2 reports; the stricter type-and-UUID match is hasAecEffect. NS and AGC below
     * mirror this.
     */
    public static boolean isHardwareAecSupported() {
        return DeviceUtils2.isAtLeastJellyBean() && hasAecType();
    }

    public static boolean isHardwareNsSupported() {
        return DeviceUtils2.isAtLeastJellyBean() && hasNsType();
    }

    public static boolean isHardwareAgcSupported() {
        return DeviceUtils2.isAtLeastJellyBean() && hasAgcType();
    }

    /**
     * Blacklisted only when ConfigStore holds HW_AEC_BLACKLIST and it reads true; a missing key
     * counts as not blacklisted. A positive result is logged with Build.MODEL on every call.
     */
    private static boolean isHwAecBlacklisted() {
        boolean blacklisted = false;
        if(ConfigStore.contains(ConfigKey.HW_AEC_BLACKLIST)){
            blacklisted = ConfigStore.getBoolean(ConfigKey.HW_AEC_BLACKLIST, false);
        }
        if(blacklisted){
            Trace.logError("AudioEffectsPolicy",  Build.MODEL + " is blacklisted for HW AEC usage!");
        }
        return blacklisted;
    }

    private static boolean isHwNsBlacklisted() {
        boolean blacklisted = false;
        if(ConfigStore.contains(ConfigKey.HW_NS_BLACKLIST)){
            blacklisted = ConfigStore.getBoolean(ConfigKey.HW_NS_BLACKLIST, false);
        }
        if(blacklisted){
            Trace.logError("AudioEffectsPolicy",  Build.MODEL + " is blacklisted for HW NS usage!");
        }
        return blacklisted;
    }

    private static boolean isHwAgcBlacklisted() {
        boolean blacklisted = false;
        if(ConfigStore.contains(ConfigKey.HW_AGC_BLACKLIST)){
            blacklisted = ConfigStore.getBoolean(ConfigKey.HW_AGC_BLACKLIST, false);
        }
        if(blacklisted){
            Trace.logError("AudioEffectsPolicy",  Build.MODEL + " is blacklisted for HW AGC usage!");
        }
        return blacklisted;
    }

    /**
     * Type and fixed UUID must match together, so a descriptor of the right type from another
     * implementation does not count here.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean hasAgcEffect() {
        for (AudioEffect.Descriptor d : getDescriptors()) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_AGC) && d.uuid.equals(agcUuid)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean hasAecEffect() {
        for (AudioEffect.Descriptor d : getDescriptors()) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_AEC) && d.uuid.equals(aecUuid)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean hasNsEffect() {
        for (AudioEffect.Descriptor d : getDescriptors()) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_NS) && d.uuid.equals(nsUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the policy value is 0 or lacks bit 4. AGC passes a default of 0 but AEC and NS
     * pass 4, so if ConfigStore returns the passed default this gives true for AGC and false for
     * AEC and NS.
     */
    private static boolean isAgcNotExcluded() {
        int policy = ConfigStore.getInt(ConfigKey.AGC_POLICY, 0);
        if (policy == 0) {
            return true;
        }
        return (policy & 4) == 0;
    }

    private static boolean isAecNotExcluded() {
        int policy = ConfigStore.getInt(ConfigKey.AEC_POLICY, 4);
        if (policy == 0) {
            return true;
        }
        return (policy & 4) == 0;
    }

    private static boolean isNsNotExcluded() {
        int policy = ConfigStore.getInt(ConfigKey.NS_POLICY, 4);
        if (policy == 0) {
            return true;
        }
        return (policy & 4) == 0;
    }

    /**
     * Each policy test passes its own default to ConfigStore, so the same missing key can read as
     * 0, 1, 3, 4, 5 or 7 depending on the method. Here 0 or any value with bit 1 clear gives true:
     * for example, 4 gives true and 5 gives false.
     */
    private static boolean isSoftwareAgcAllowed() {
        int policy = ConfigStore.getInt(ConfigKey.AGC_POLICY, 1);
        if (policy == 0) {
            return true;
        }
        return (policy & 1) == 0;
    }

    /**
     * The AEC variant masks with 3, so bits 1 and 2 both matter: 4 gives true, while 2 or 6 give
     * false.
     */
    private static boolean isSoftwareAecAllowed() {
        int policy = ConfigStore.getInt(ConfigKey.AEC_POLICY, 3);
        if (policy == 0) {
            return true;
        }
        return (policy & 3) == 0;
    }

    private static boolean isSoftwareNsAllowed() {
        int policy = ConfigStore.getInt(ConfigKey.NS_POLICY, 1);
        if (policy == 0) {
            return true;
        }
        return (policy & 1) == 0;
    }

    /**
     * Satisfied only by an explicit 0; if ConfigStore returns the nonzero default passed here (5,
     * 7 or 5), the result is false.
     */
    private static boolean isAgcAllowedByCompat() {
        return ConfigStore.getInt(ConfigKey.AGC_POLICY, 5) == 0;
    }

    private static boolean isAecAllowedByCompat() {
        return ConfigStore.getInt(ConfigKey.AEC_POLICY, 7) == 0;
    }

    private static boolean isNsAllowedByCompat() {
        return ConfigStore.getInt(ConfigKey.NS_POLICY, 5) == 0;
    }

    /**
     * Any nonzero FAR_AGC_TYPE counts, with 0 passed as the default, and the raw value is logged
     * on each call.
     */
    public static boolean isFarGainControlByCompat(){
        int Type = ConfigStore.getInt(ConfigKey.FAR_AGC_TYPE, 0);
        Trace.logInfo("AudioEffectsPolicy", "Far Gain Control By Compat , Type = " + Type );
        if( Type != 0){
            return true;
        }
        return false;
    }

    /**
     * Returns the stored AGC_MODE as is, with 2 passed as the default; it is not combined with the
     * agcMode set through setAgcMode.
     */
    public static int getAgcModeByCompat() {
        int mode = ConfigStore.getInt(ConfigKey.AGC_MODE, 2);
        Trace.logInfo("AudioEffectsPolicy", "Automatic Gain Control Mode By Compat , Mode = " + mode );
        return mode;
    }

    public static int getFarAgcModeByCompat() {
        int mode = ConfigStore.getInt(ConfigKey.FAR_AGC_MODE, 2);
        Trace.logInfo("AudioEffectsPolicy", "Automatic Gain Control  Far Mode By Compat , Mode = " + mode );
        return mode;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean hasAecType() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_AEC);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean hasNsType() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_NS);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean hasAgcType() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_AGC);
    }

    /**
     * Worked case: with support present, no override, no blacklist, no descriptor carrying aecUuid
     * and AEC_POLICY at 4, isAecNotExcluded is false and the result is true; an AEC_POLICY of 0 or
     * 3 makes it false. The && chain stops at the first false term, so later terms, including the
     * blacklist log, run only when earlier ones pass.
     */
    public static boolean canUseHardwareAec() {
        boolean canUseHardwareAcousticEchoCanceler = isHardwareAecSupported()
                && !isSoftwareAecOverride()
                && !isHwAecBlacklisted()
                && !hasAecEffect()
                && !isAecNotExcluded();
        Trace.logDebug("AudioEffectsPolicy", "canUseHardwareAcousticEchoCanceler: " + canUseHardwareAcousticEchoCanceler);
        return canUseHardwareAcousticEchoCanceler;
    }

    public static boolean canUseHardwareAgc() {
        boolean canUseHardwareAutomaticGainControl = isHardwareAgcSupported()
                && !isSoftwareAgcOverride()
                && !isHwAgcBlacklisted()
                && !hasAgcEffect()
                && !isAgcNotExcluded();
        Trace.logDebug("AudioEffectsPolicy", "canUseHardwareAutomaticGainControl: " + canUseHardwareAutomaticGainControl);
        return canUseHardwareAutomaticGainControl;
    }

    public static boolean canUseHardwareNs() {
        boolean canUseHardwareNoiseSuppressor = isHardwareNsSupported()
                && !isSoftwareNsOverride()
                && !isHwNsBlacklisted()
                && !hasNsEffect()
                && !isNsNotExcluded();
        Trace.logDebug("AudioEffectsPolicy", "canUseHardwareNoiseSuppressor: " + canUseHardwareNoiseSuppressor);
        return canUseHardwareNoiseSuppressor;
    }

    /**
     * With hardware AEC usable, software AEC is chosen only when AEC_POLICY has bit 1 or 2 set;
     * otherwise it is chosen for any nonzero AEC_POLICY, with 7 as the default. A policy of 0
     * gives false on both branches, and each call re-runs canUseHardwareAec along with its logs.
     */
    static boolean canUseSoftwareAec() {
        boolean canUseSoftwareAcousticEchoCanceler;
        if(!canUseHardwareAec()){
            canUseSoftwareAcousticEchoCanceler = !isAecAllowedByCompat();
        }else{
            canUseSoftwareAcousticEchoCanceler = !isSoftwareAecAllowed();
        }
        Trace.logDebug("AudioEffectsPolicy", "canUseSoftwareAcousticEchoCanceler: " + canUseSoftwareAcousticEchoCanceler);
        return canUseSoftwareAcousticEchoCanceler;
    }

    /**
     * AGC mirrors AEC with mask 1 and compat default 5: for example, AGC_POLICY 4 gives false when
     * hardware AGC is usable and true when it is not.
     */
    static boolean canUseSoftwareAgc() {
        boolean canUseSoftwareAutomaticGainControl;
        if(!canUseHardwareAgc()){
            canUseSoftwareAutomaticGainControl = !isAgcAllowedByCompat();
        }else{
            canUseSoftwareAutomaticGainControl = !isSoftwareAgcAllowed();
        }

        Trace.logDebug("AudioEffectsPolicy", "canUseSoftwareAutomaticGainControl: " + canUseSoftwareAutomaticGainControl);
        return canUseSoftwareAutomaticGainControl;
    }

    /**
     * NS has the same shape as AGC, masking NS_POLICY with 1 when hardware NS is usable and
     * testing for nonzero otherwise.
     */
    static boolean canUseSoftwareNs() {
        boolean canUseSoftwareNoiseSuppressor;
        if(!canUseHardwareNs()){
            canUseSoftwareNoiseSuppressor = !isNsAllowedByCompat();
        }else{
            canUseSoftwareNoiseSuppressor = !isSoftwareNsAllowed();
        }

        Trace.logDebug("AudioEffectsPolicy", "canUseSoftwareNoiseSuppressor: " + canUseSoftwareNoiseSuppressor);
        return canUseSoftwareNoiseSuppressor;
    }

    /**
     * Whatever the first query returns, including an empty array, is kept; only a null result
     * leads to another query on the next call.
     */
    private static AudioEffect.Descriptor[] getDescriptors() {
        if (descriptors != null) {
            return descriptors;
        }
        descriptors = AudioEffect.queryEffects();
        return descriptors;
    }

    /**
     * Any descriptor whose type matches counts, whatever its UUID; an array that
     * ArrayUtils.isEmpty reports as empty gives false.
     */
    private static boolean hasEffectOfType(UUID effect) {
        AudioEffect.Descriptor[] effects = getDescriptors();
        if (ArrayUtils.isEmpty(effects)) {
            return false;
        }
        for (AudioEffect.Descriptor d : effects) {
            if (d.type.equals(effect)) {
                return true;
            }
        }
        return false;
    }
}
