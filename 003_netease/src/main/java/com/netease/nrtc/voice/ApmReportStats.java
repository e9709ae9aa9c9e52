package com.netease.nrtc.voice;

import android.content.Context;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.voice.device.b.b;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ApmReportStats {
    @Keep
    public int apm_set_delay;
    @Keep
    public int last_delay;
    @Keep
    public int aec_index;
    @Keep
    public int echo_volume;
    @Keep
    public int nearend_volume;
    @Keep
    public int noise_level;
    @Keep
    public int nonlinear_level;

    /**
     * Builds one flat JSON report and returns null rather than throwing.
     */
    public String toJsonString(Context act) {
        com.netease.nrtc.a.b_2 user = com.netease.nrtc.a.a_2.a();
        // With no value from this lookup nothing is built, and callers see the same null as for a
        // failed build.
        if (user == null) {
            return null;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("last_delay", last_delay);
            obj.put("apm_set_delay", apm_set_delay);
            obj.put("aec_index", aec_index);
            obj.put("nearend_volume", nearend_volume);
            obj.put("echo_volume", echo_volume);
            obj.put("noise_level", noise_level);
            obj.put("nonlinear_level", nonlinear_level);
            // These fields are read at call time rather than held on this object.
            obj.put("android_perf_delay", com.netease.nrtc.voice.device.a_2.d(act));
            obj.put("android_capture_mode", b.a());
            obj.put("android_play_mode", b.b());
            obj.put("device_id", user.e());
            obj.put("appkey", com.netease.nrtc.engine.a.a.c);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed put returns null instead of a partial object, so no report is sent with
            // some fields missing.
            return null;
        }
        return obj.toString();
    }
}
