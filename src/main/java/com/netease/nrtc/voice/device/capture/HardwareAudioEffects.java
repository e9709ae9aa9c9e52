/*
 * Manages the platform AcousticEchoCanceler, NoiseSuppressor and AutomaticGainControl for one
 * capture session. Callers first record requests with setAecEnabled, setNsEnabled and
 * setAgcEnabled, each gated by AudioEffectsPolicy. They then call attachToAudioSession with the
 * recorder's session id, which creates each supported effect and turns it on only if it was
 * requested and policy still allows it. While effects are attached the requests cannot change;
 * release drops all three instances, so new requests are accepted again.
 */
package com.netease.nrtc.voice.device.capture;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.voice.device.AudioEffectsPolicy;

public class HardwareAudioEffects {

    private AcousticEchoCanceler aecEffect = null;
    private NoiseSuppressor nsEffect = null;
    private AutomaticGainControl agcEffect = null;
    /**
     * Requests are read at attach time, and while an effect instance exists they are compared
     * against any new request.
     */
    private boolean aecRequested = false;
    private boolean nsRequested = false;
    private boolean agcRequested = false;

    /**
     * Returns null below Jelly Bean as DeviceUtils2 reports it, so callers must check the result.
     */
    public static HardwareAudioEffects create(){
        if(!DeviceUtils2.isAtLeastJellyBean()) {
            Trace.logError("AudioEffectsHardware", -99998L, "API level 16 or higher is required!");
            return null;
        }
        return new HardwareAudioEffects();
    }

    private HardwareAudioEffects(){
        Trace.logInfo("AudioEffectsHardware", "ctor");
    }

    /**
     * A policy refusal also clears the earlier request, so a later attach leaves AEC off. Once
     * attached, repeating the current value succeeds and only a change fails: with aecRequested
     * true, setAecEnabled(true) returns true and setAecEnabled(false) returns false. NS and AGC
     * follow the same rules.
     */
    boolean setAecEnabled(boolean enable){
        Trace.logDebug("AudioEffectsHardware", -99998L, "setAEC(" + enable + ")");
        if(!AudioEffectsPolicy.canUseHardwareAec()){
            Trace.logError("AudioEffectsHardware", -99998L, "Platform AEC is not supported");
            aecRequested = false;
            return false;
        }
        if(aecEffect != null && enable != aecRequested){
            Trace.logError("AudioEffectsHardware", -99998L, "Platform AEC state can't be modified while recording");
            return false;
        }
        aecRequested = enable;
        return true;
    }

    boolean setNsEnabled(boolean enable) {
        Trace.logDebug("AudioEffectsHardware", -99998L, "setNS(" + enable + ")");
        if (!AudioEffectsPolicy.canUseHardwareNs()) {
            Trace.logError("AudioEffectsHardware", -99998L, "Platform NS is not supported");
            nsRequested = false;
            return false;
        }
        if (nsEffect != null && enable != nsRequested) {
            Trace.logError("AudioEffectsHardware", -99998L, "Platform NS state can't be modified while recording");
            return false;
        }
        nsRequested = enable;
        return true;
    }

    boolean setAgcEnabled(boolean enable) {
        Trace.logDebug("AudioEffectsHardware", -99998L, "setAGC(" + enable + ")");
        if (!AudioEffectsPolicy.canUseHardwareAgc()) {
            Trace.logError("AudioEffectsHardware", -99998L, "Platform AGC is not supported");
            agcRequested = false;
            return false;
        }
        if (agcEffect != null && enable != agcRequested) {
            Trace.logError("AudioEffectsHardware", -99998L, "Platform AGC state can't be modified while recording");
            return false;
        }
        agcRequested = enable;
        return true;
    }

    /**
     * Creation is gated only by platform support, not by the request, so an unrequested effect is
     * still created and then explicitly set to disabled, which switches off an effect the platform
     * enabled by default. Policy is checked again here in case it changed after the request. A
     * failed setEnabled is only logged; the instance stays attached and release still frees it.
     */
    public void attachToAudioSession(int sessionId) {
        Trace.logDebug("AudioEffectsHardware", -99998L, "enable(audioSession=" + sessionId + ")");
        if(AudioEffectsPolicy.isHardwareAecSupported()){
            aecEffect = AcousticEchoCanceler.create(sessionId);
            if(aecEffect != null){
                // State before the change, kept only for the log line so it shows what the
                // platform had set.
                boolean enabled = aecEffect.getEnabled();
                boolean enable = aecRequested && AudioEffectsPolicy.canUseHardwareAec();
                if (aecEffect.setEnabled(enable) != AudioEffect.SUCCESS) {
                    Trace.logError("AudioEffectsHardware", -99998L, "Failed to set the AcousticEchoCanceler state");
                }
                Trace.logInfo("AudioEffectsHardware", -99998L, "AcousticEchoCanceler: was "
                        + (enabled ? "enabled" : "disabled") + ", enable: " + enable + ", is now: "
                        + (aecEffect.getEnabled() ? "enabled" : "disabled"));
            }
            else{
                Trace.logError("AudioEffectsHardware", -99998L, "Failed to create the AcousticEchoCanceler instance");
            }
        }

        if(AudioEffectsPolicy.isHardwareNsSupported()){
            nsEffect = NoiseSuppressor.create(sessionId);
            if(nsEffect != null){
                boolean enabled = nsEffect.getEnabled();
                boolean enable = nsRequested && AudioEffectsPolicy.canUseHardwareNs();
                if (nsEffect.setEnabled(enable) != AudioEffect.SUCCESS) {
                    Trace.logError("AudioEffectsHardware", -99998L, "Failed to set the NoiseSuppressor state");
                }
                Trace.logInfo("AudioEffectsHardware", -99998L, "NoiseSuppressor: was "
                        + (enabled ? "enabled" : "disabled") + ", enable: " + enable + ", is now: "
                        + (nsEffect.getEnabled() ? "enabled" : "disabled"));
            }
            else {
                Trace.logError("AudioEffectsHardware", -99998L, "Failed to create the NoiseSuppressor instance");
            }
        }

        if(AudioEffectsPolicy.isHardwareAgcSupported()){
            agcEffect = AutomaticGainControl.create(sessionId);
            if(agcEffect != null){
                boolean enabled = agcEffect.getEnabled();
                boolean enable = agcRequested && AudioEffectsPolicy.canUseHardwareAgc();
                if (agcEffect.setEnabled(enable) != AudioEffect.SUCCESS) {
                    Trace.logError("AudioEffectsHardware", -99998L, "Failed to set the AutomaticGainControl state");
                }
                Trace.logInfo("AudioEffectsHardware", -99998L, "AutomaticGainControl: was "
                        + (enabled ? "enabled" : "disabled") + ", enable: " + enable + ", is now: "
                        + (agcEffect.getEnabled() ? "enabled" : "disabled"));
            }
            else {
                Trace.logError("AudioEffectsHardware", -99998L, "Failed to create the AutomaticGainControl instance");
            }
        }
    }

    /**
     * Each effect is released and nulled on its own, so release works before attach or twice in a
     * row, and clearing the fields lets the set methods change requests again.
     */
    public void release() {
        Trace.logInfo("AudioEffectsHardware", -99998L, "release");
        if(aecEffect != null){
            aecEffect.release();
            aecEffect = null;
        }

        if(nsEffect != null){
            nsEffect.release();
            nsEffect = null;
        }

        if(agcEffect != null){
            agcEffect.release();
            agcEffect = null;
        }
    }
}
