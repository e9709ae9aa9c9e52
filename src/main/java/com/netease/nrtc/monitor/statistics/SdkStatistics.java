/*
 * Writes the "sdk" section: the app key given at construction, and the device as read from
 * android.os.Build on each fill.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who sends the report: the app key and the device.
 */
public class SdkStatistics implements StatisticsCollector {
    private final String appKey;

    public SdkStatistics(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void fill(JSONObject report) throws JSONException {
        JSONObject sdk = new JSONObject();
        sdk.put("app_key", appKey);
        sdk.put("platform", "Android-" + Build.VERSION.RELEASE);
        // Manufacturer and model are joined by one space.
        sdk.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        report.put("sdk", sdk);
    }
}
