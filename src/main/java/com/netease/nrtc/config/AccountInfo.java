package com.netease.nrtc.config;

import android.content.Context;

import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.DeviceInfo;

/**
 * Names this device to the compat server and the reports: "manufacturer#board#model", plus the
 * USB camera id when one is attached (DeviceInfo).
 */
public class AccountInfo {

    private final DeviceInfo device;

    public AccountInfo(DeviceInfo device) {
        this.device = device;
    }

    /**
     * Uses the device that the compat settings were fetched for, once they are initialised.
     */
    public static AccountInfo getInstance(Context context) {
        DeviceInfo info = CompatManager.getDeviceInfo();
        return new AccountInfo(info != null ? info : DeviceInfo.create(context));
    }

    public String getCompatId() {
        return device.toString();
    }

    public String getAccountId() {
        return device.toString();
    }
}
