/*
 * Holds seven integer audio-processing statistics and serializes them into one JSON string for
 * reporting, together with the device's audio delay, capture and playout settings, the stored
 * account id and the global app key. toJsonString returns null when no account info is stored or a
 * JSON put fails.
 */
package com.netease.nrtc.voice;

import android.content.Context;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.compat.ConfigStore;
import com.netease.nrtc.config.AccountInfo;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.voice.device.DeviceDelayHelper;
import com.netease.nrtc.voice.device.compat.AudioDeviceCompat;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ApmReportStats {
    /**
     * The fields are public and are copied into the JSON unchanged, each under a key equal to its
     * own name.
     */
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

    public String toJsonString(Context act) {
        AccountInfo user = ConfigStore.getAccountInfo();
        // Without account info there is no device_id, so the whole report is dropped rather than
        // sent partly filled.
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
            // The caller's Context is passed through here, the only place it is used.
            obj.put("android_perf_delay", DeviceDelayHelper.getPerfDelay(act));
            obj.put("android_capture_mode", AudioDeviceCompat.getRecordSource());
            obj.put("android_play_mode", AudioDeviceCompat.getPlayoutStreamType());
            obj.put("device_id", user.getAccountId());
            obj.put("appkey", EngineGlobals.appKey);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj.toString();
    }
}
