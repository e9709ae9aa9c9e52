/*
 * Collects app and device facts into the shared JSON report. The OS display string and the
 * maker#model value are read once, in the constructor. The timestamp, network type and ISP are
 * looked up again on every populate call.
 */
package com.netease.nrtc.stats2;

import android.os.Build;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.impl.AppContextHolder;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.utility.network.NetworkTypeDetector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录App/设备相关的信息
 */
public final class DeviceInfo implements JsonReporter {
    private final String appKey;
    private final String display;
    private final String deviceModel;

    public DeviceInfo(String appKey) {
        this.appKey = appKey;
        this.display = Build.DISPLAY;
        // Joins maker and model with '#', giving a value of the form maker#model.
        this.deviceModel = StringUtils.join("#", Build.MANUFACTURER, Build.MODEL);
    }

    @Override
    public void populate(JSONObject top) throws JSONException {
        // A null report object throws NullPointerException before any key is written.
        Preconditions.checkNotNull(top);
        // 系统版本
        top.put("system", display);
        // 设备型号
        top.put("device", deviceModel);
        // 汇报的版本
        top.put("ver", 2);
        // 当前时间戳
        top.put("time", System.currentTimeMillis());
        // 联网类型
        String netType = NetworkTypeDetector.getNetworkTypeName(NetworkTypeDetector.getNetworkType(AppContextHolder.appContext));
        // The detector's name is stored in lower case.
        top.put("net", netType.toLowerCase());
        // 客户端标记
        top.put("platform", "Android-" + Build.VERSION.RELEASE);
        // SDK版本
        top.put("sdk_ver", IRtcEngine.versionName());
        // 业务方AppKey
        top.put("appkey", appKey);
        // ISP
        String isp = NetworkTypeDetector.getIsp(AppContextHolder.appContext);
        // The isp key is left out entirely when the detector returns null or an empty string.
        if (StringUtils.isNotEmpty(isp)) {
            top.put("isp", isp);
        }
    }
}
