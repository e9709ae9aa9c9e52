/*
 * Collects the identity used to match device-specific compat entries: manufacturer, board and
 * model from Build, plus a USB vendor and product id looked up at construction. toString forms the
 * same M#B#D[#vid:pid] string that CompatManager uses as its longest category key.
 */
package com.netease.nrtc.compat2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.usb.UsbDeviceInfo;
import com.netease.nrtc.usb.UsbDeviceSource;

public final class DeviceInfo {
    private static String manufacturer = Build.MANUFACTURER;
    private static String board = Build.BOARD;
    private static String model = Build.MODEL;

    private String productId;
    private String vendorId;

    private DeviceInfo(Context context) {
        UsbDeviceSource source = new UsbDeviceSource.UsbManagerSource(context);
        UsbDeviceInfo info = source.findDevice();
        // The sysfs source is tried only when the USB manager finds no match and reports no
        // devices at all.
        if (info == null && source.getDeviceCount() == 0) {
            source = new UsbDeviceSource.SysfsDeviceSource();
            info = source.findDevice();
        }
        // Both ids are empty strings, not null, when no device was found.
        vendorId = info != null ? info.vid : "";
        productId = info != null ? info.pid : "";
    }

    public static DeviceInfo create(Context context) {
        return new DeviceInfo(context);
    }

    public static String getManufacturer() {
        return manufacturer;
    }

    public static String getBoard() {
        return board;
    }

    public static String getModel() {
        return model;
    }

    public final String getUvcId() {
        // Null unless both ids are non-empty; vid 1234 and pid abcd give "1234:abcd".
        return !TextUtils.isEmpty(vendorId) && !TextUtils.isEmpty(productId) ? vendorId + ":" + productId : null;
    }

    @Override
    public final String toString() {
        String value = manufacturer + "#" + board + "#" + model;
        String uvcId = getUvcId();
        if (!StringUtils.isEmpty(uvcId)) {
            value += "#" + uvcId;
        }
        return value;
    }
}
