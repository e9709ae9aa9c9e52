/*
 * Holds the audio-processing report values, which VoiceEngineNative.fillApmStats hands to native
 * code to fill. toJson combines them with device audio modes, the session's device id and the app
 * key into one JSON string.
 */
package com.netease.nrtc.voice;

import android.content.Context;

import com.netease.nrtc.base.annotation.Keep;
import com.netease.nrtc.engine.global.EngineGlobals;
import com.netease.nrtc.session.SessionInfo;
import com.netease.nrtc.session.SessionManager;
import com.netease.nrtc.voice.device.mode.AudioModeConfig;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ApmReportStats {
    @Keep
    public int apm_set_delay;
    @Keep
    public int aec_index;
    @Keep
    public int nearend_volume;
    @Keep
    public int echo_volume;
    @Keep
    public int noise_level;
    @Keep
    public int nonlinear_level;
    @Keep
    public int last_delay;

    // Builds the APM report, or returns null when there is no session or serialization fails.
    public String toJson(Context context) {
        // A session is required because the device_id field comes from it. Without one, nothing is
        // serialized, not even the native-filled values.
        SessionInfo session = SessionManager.current();
        if (session == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("last_delay", this.last_delay);
            obj.put("apm_set_delay", this.apm_set_delay);
            obj.put("aec_index", this.aec_index);
            obj.put("nearend_volume", this.nearend_volume);
            obj.put("echo_volume", this.echo_volume);
            obj.put("noise_level", this.noise_level);
            obj.put("nonlinear_level", this.nonlinear_level);
            // This value is read from the given Context each time toJson runs, so it reflects the
            // device at report time rather than when the fields were filled.
            obj.put("android_perf_delay", com.netease.nrtc.voice.device.AudioDeviceUtils.getPerfDelay(context));
            obj.put("android_capture_mode", AudioModeConfig.getCaptureMode());
            obj.put("android_play_mode", AudioModeConfig.getPlayMode());
            obj.put("device_id", session.getDeviceId());
            obj.put("appkey", EngineGlobals.appKey);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
