/*
 * Captures device identity once at construction (display build string, manufacturer and model
 * joined by "#", app key and compat device detail), and on each fillJson call writes it along with
 * values read fresh at that moment: current time, network type, OS release, SDK version and, when
 * known, the carrier name.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.Build;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.engine.core.EngineGlobals;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.utility.net.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息
 */

public final class DeviceInfo implements JsonWritable {

    private final String display;
    private final String device;
    private final String appKey;
    private final String deviceDetail;

    public DeviceInfo(String appKey) {
        this.appKey = appKey;
        this.display = Build.DISPLAY;
        this.device = StringUtils.join("#", Build.MANUFACTURER, Build.MODEL);
        com.netease.nrtc.compat.DeviceInfo info = CompatManager.getDeviceInfo();
        // A missing compat device record is stored as the literal text "null", so the
        // device_detail_info key is still written.
        this.deviceDetail = info == null ? "null" : info.toString();
    }

    @Override
    public final void fillJson(final JSONObject jsonObject) throws JSONException {
        // A null target object fails here before any key is written.
        Preconditions.checkNotNull(jsonObject);
        jsonObject.put("system", display);
        jsonObject.put("device", device);
        jsonObject.put("ver", 2);
        jsonObject.put("time", System.currentTimeMillis());

        // Network type is looked up on every call rather than cached, so each report reflects the
        // connection at fill time.
        String network = NetworkUtils.getNetworkTypeName(NetworkUtils.getNetworkType(EngineGlobals.context));
        jsonObject.put("net", network.toLowerCase());

        String platform = "Android-" + Build.VERSION.RELEASE;
        jsonObject.put("platform", platform);
        String sdkVersion = IRtcEngine.versionName();
        jsonObject.put("sdk_ver", sdkVersion);
        jsonObject.put("appkey", appKey);
        jsonObject.put("device_detail_info", deviceDetail);
        String isp = NetworkUtils.getIspName(EngineGlobals.context);
        // Unlike the other keys, isp is left out entirely when the carrier name is empty.
        if(StringUtils.isNotEmpty(isp)) {
            jsonObject.put("isp",isp);
        }
    }
}
