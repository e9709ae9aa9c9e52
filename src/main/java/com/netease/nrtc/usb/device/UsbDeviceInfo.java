/*
 * Holds a USB device's vendor and product ids as hex strings.
 */
package com.netease.nrtc.usb.device;

import android.hardware.usb.UsbDevice;

public class UsbDeviceInfo {
    private String vid;
    private String pid;

    public UsbDeviceInfo(UsbDevice device) {
        // %04x gives four lowercase hex digits with zero padding, so vendor id 26 becomes "001a".
        // The string constructor stores its arguments unchanged.
        this.vid = String.format("%04x", device.getVendorId());
        this.pid = String.format("%04x", device.getProductId());
    }

    public UsbDeviceInfo(String vid, String pid) {
        this.vid = vid;
        this.pid = pid;
    }

    public String getVid() {
        return vid;
    }

    public String getPid() {
        return pid;
    }

    @Override
    public String toString() {
        return "Device{" +
                "vid='" + vid + '\'' +
                ", pid='" + pid + '\'' +
                '}';
    }
}
