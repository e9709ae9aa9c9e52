/*
 * Holds a USB device's vendor and product ids as strings, built either from an Android UsbDevice
 * or from strings supplied by the caller.
 */
package com.netease.nrtc.usb;

import android.hardware.usb.UsbDevice;

public final class UsbDeviceInfo {
    /**
     * 设备的 VID，vendor id
     */
    public String vid;

    /**
     * 设备的 PID，product id
     */
    public String pid;

    public UsbDeviceInfo(UsbDevice usbDevice) {
        // %04x gives lowercase hex padded to four digits, so an id of 255 becomes "00ff".
        this.vid = String.format("%04x", usbDevice.getVendorId());
        this.pid = String.format("%04x", usbDevice.getProductId());
    }

    public UsbDeviceInfo(String vid, String pid) {
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public String toString() {
        return "Device{" +
                "vid='" + vid + '\'' +
                ", pid='" + pid + '\'' +
                '}';
    }
}
