/*
 * Holds the root of the sysfs USB device tree and a mutable map from directory name to
 * SysfsUsbDevice, which SysfsDeviceSource clears and then fills during its scan.
 */
package com.netease.nrtc.usb.sysfs;

import java.util.HashMap;

public final class UsbSysfsScanner {
    private final SysfsFiles files;
    public final String rootPath;

    private final DeviceNameCache descriptors;
    public final HashMap<String, SysfsUsbDevice> devices;

    public UsbSysfsScanner() {
        // The default root is the standard Linux sysfs USB device listing.
        this("/sys/bus/usb/devices/");
    }

    private UsbSysfsScanner(String rootPath) {
        this.rootPath = rootPath;
        this.devices = new HashMap<String, SysfsUsbDevice>();
        this.files = new SysfsFiles();
        this.descriptors = new DeviceNameCache();
    }
}
